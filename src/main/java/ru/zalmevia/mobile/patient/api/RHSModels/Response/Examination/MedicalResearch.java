/*
 * Models one recorded research with its metadata, device details, anketa ids, the Fhr chart
 * segments, the Toco integer series and custom timing data. parseModel reads scalars with the base
 * helpers and builds Fhr elements and CustomData as nested models by class. toJson writes every
 * field back under the same key.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class MedicalResearch extends ResponseModelBase {

    public long Id;
    public String Name;
    public int Duration;
    public long Size;
    public String Filename;
    public String DeviceModel;
    public String DeviceSn;
    public long UserAnketaId;
    public String CreateDate;
    /**
     * List of chart segments, each with its own start index and values.
     */
    public ArrayList<MedicalResearchFhrChart> Fhr;
    public ArrayList<Integer> Toco;
    public ResearchCustomData CustomData;
    public long AnketaId;

    public MedicalResearch() {
    }

    public MedicalResearch(String modelJson) {
        super(modelJson);
    }

    @Override
    public void parseModel(String modelJson)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(modelJson);
            Id = getLong(jsonObject, "Id");
            Name = getString(jsonObject, "Name");
            Duration = getInt(jsonObject, "Duration");
            Size = getLong(jsonObject, "Size");
            Filename = getString(jsonObject, "Filename");
            DeviceModel = getString(jsonObject, "DeviceModel");
            DeviceSn = getString(jsonObject, "DeviceSn");
            UserAnketaId = getLong(jsonObject, "UserAnketaId");
            CreateDate = getString(jsonObject, "CreateDate");
            // Fhr and CustomData are nested models built from their sub-objects by the class
            // passed in; Toco is a plain integer list.
            Fhr = getArrayList(jsonObject, "Fhr", MedicalResearchFhrChart.class);
            Toco = getIntegerArrayList(jsonObject, "Toco");
            CustomData = getObject(jsonObject, "CustomData", ResearchCustomData.class);
            AnketaId = getLong(jsonObject, "AnketaId");
        }
        catch (JSONException e)
        {
            // If any read throws a JSONException, the fields after it keep their defaults; for
            // example, a failure on Size leaves Filename through AnketaId unset.
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String modelJson)
    {
        return new MedicalResearch(modelJson);
    }

    @Override
    public String toJson()
    {
        JSONObject jsonObject = new JSONObject();
        putIfNotNull(jsonObject, "Id", Long.valueOf(Id));
        putIfNotNull(jsonObject, "Name", Name);
        putIfNotNull(jsonObject, "Duration", Integer.valueOf(Duration));
        putIfNotNull(jsonObject, "Size", Long.valueOf(Size));
        putIfNotNull(jsonObject, "Filename", Filename);
        putIfNotNull(jsonObject, "DeviceModel", DeviceModel);
        putIfNotNull(jsonObject, "DeviceSn", DeviceSn);
        putIfNotNull(jsonObject, "UserAnketaId", Long.valueOf(UserAnketaId));
        putIfNotNull(jsonObject, "CreateDate", CreateDate);
        // Fhr is passed as its list type while Toco is cast to Object, so the two calls may bind
        // to different putIfNotNull overloads.
        putIfNotNull(jsonObject, "Fhr", Fhr);
        putIfNotNull(jsonObject, "Toco", (Object) Toco);
        putIfNotNull(jsonObject, "CustomData", CustomData);
        putIfNotNull(jsonObject, "AnketaId", Long.valueOf(AnketaId));

        return jsonObject.toString();
    }
}
