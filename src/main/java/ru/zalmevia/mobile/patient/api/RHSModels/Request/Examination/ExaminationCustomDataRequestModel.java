/*
 * Holds two lists of float time values and flattens them into a string map under the keys
 * ChildMoveTime and ReconnectTime. ExaminationRequestModel keeps an instance of it in its
 * CustomData field and hands it to putIfNotNull as one value.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Examination;

import androidx.annotation.StringDef;

import java.util.ArrayList;
import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

/**
 * The type argument String matches the HashMap<String, String> that getParams returns.
 */
public class ExaminationCustomDataRequestModel extends RequestModelBase<String> {

    public ArrayList<Float> ChildMoveTime;
    public ArrayList<Float> ReconnectTime;

    public ExaminationCustomDataRequestModel(ArrayList<Float> childMoveTime, ArrayList<Float> reconnectTime) {
        super();
        ChildMoveTime = childMoveTime;
        ReconnectTime = reconnectTime;
    }

    @Override
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        putIfNotNull(params, Keys.childMoveTime, ChildMoveTime);
        putIfNotNull(params, Keys.reconnectTime, ReconnectTime);
        return params;
    }

    @StringDef({Keys.childMoveTime, Keys.reconnectTime})
    private @interface Keys {
        String childMoveTime = "ChildMoveTime";
        String reconnectTime = "ReconnectTime";
    }
}
