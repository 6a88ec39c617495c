/*
 * Gathers one examination upload (name, file, device, measured Fhr and Toco series, duration, size
 * and optional custom data) and flattens it into a map whose values stay typed as Object. The Fhr
 * entries are ExaminationFhrData objects and CustomData is an ExaminationCustomDataRequestModel,
 * so the map can hold nested models next to plain values. Each getParams call builds a new map
 * from the current fields.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Examination;

import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import java.util.ArrayList;
import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

/**
 * Typed Object, unlike the String-typed models, so getParams returns HashMap<String, Object> and
 * can store lists and nested models as entries.
 */
public class ExaminationRequestModel extends RequestModelBase<Object> {

    public String Name;
    public String Filename;
    public String DeviceModel;
    public String DeviceSn;
    public ArrayList<ExaminationFhrData> Fhr;
    public ArrayList<Integer> Toco;
    public ExaminationCustomDataRequestModel CustomData;
    public int Duration;
    public long Size;

    /**
     * customData may be null; the other reference arguments are not annotated.
     */
    public ExaminationRequestModel(String name, String filename, String deviceModel, String deviceSn, ArrayList<ExaminationFhrData> fhr, ArrayList<Integer> toco, int duration, long size, @Nullable ExaminationCustomDataRequestModel customData) {
        super();
        Name = name;
        Filename = filename;
        DeviceModel = deviceModel;
        DeviceSn = deviceSn;
        Fhr = fhr;
        Toco = toco;
        CustomData = customData;
        Duration = duration;
        Size = size;
    }

    @Override
    public HashMap<String, Object> getParams() {
        HashMap<String, Object> params = new HashMap<>();
        // The (Object) casts fix which putIfNotNull overload the compiler picks to its
        // Object-typed one; Duration and Size are boxed to Integer and Long on the way.
        putIfNotNull(params, Keys.name, (Object) Name);
        putIfNotNull(params, Keys.filename, (Object) Filename);
        putIfNotNull(params, Keys.deviceModel, (Object) DeviceModel);
        putIfNotNull(params, Keys.deviceSn, (Object) DeviceSn);
        putIfNotNull(params, Keys.fhr, (Object) Fhr);
        putIfNotNull(params, Keys.toco, (Object) Toco);
        putIfNotNull(params, Keys.duration, (Object) Duration);
        putIfNotNull(params, Keys.size, (Object) Size);
        // CustomData is passed without a cast, so its own static type chooses the putIfNotNull
        // overload.
        putIfNotNull(params, Keys.customData, CustomData);
        return params;
    }

    @StringDef({Keys.name, Keys.filename, Keys.deviceModel, Keys.deviceSn, Keys.fhr, Keys.toco, Keys.duration, Keys.size, Keys.customData})
    private @interface Keys {
        String name = "Name";
        String filename = "Filename";
        String deviceModel = "DeviceModel";
        String deviceSn = "DeviceSn";
        String fhr = "Fhr";
        String toco = "Toco";
        String duration = "Duration";
        String size = "Size";
        String customData = "CustomData";
    }
}
