/*
 * Holds two float lists from a research, ChildMoveTime and ReconnectTime, parsed from JSON with
 * the base helper and written back under the same keys.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class ResearchCustomData extends ResponseModelBase {

    public ArrayList<Float> ChildMoveTime;
    public ArrayList<Float> ReconnectTime;

    public ResearchCustomData() {
    }

    public ResearchCustomData(String modelJson) {
        super(modelJson);
    }

    @Override
    public void parseModel(String modelJson)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(modelJson);
            ChildMoveTime = getFloatArrayList(jsonObject, "ChildMoveTime");
            // Not reached if reading ChildMoveTime throws a JSONException, so ReconnectTime then
            // keeps its prior value.
            ReconnectTime = getFloatArrayList(jsonObject, "ReconnectTime");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String modelJson)
    {
        return new ResearchCustomData(modelJson);
    }

    @Override
    public String toJson()
    {
        JSONObject jsonObject = new JSONObject();
        // The Object casts make both calls bind to the Object overload of putIfNotNull.
        putIfNotNull(jsonObject, "ChildMoveTime", (Object) ChildMoveTime);
        putIfNotNull(jsonObject, "ReconnectTime", (Object) ReconnectTime);
        return jsonObject.toString();
    }
}
