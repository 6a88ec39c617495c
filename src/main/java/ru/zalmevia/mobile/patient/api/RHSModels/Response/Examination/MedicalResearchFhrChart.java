/*
 * Holds one segment of the Fhr chart: a float start index and a list of y values, parsed from and
 * written back to JSON under the same keys.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class MedicalResearchFhrChart extends ResponseModelBase {

    public float startIndex;
    public ArrayList<Float> yValues;

    public MedicalResearchFhrChart() {
    }

    public MedicalResearchFhrChart(String modelJson) {
        super(modelJson);
    }

    @Override
    public void parseModel(String modelJson)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(modelJson);
            startIndex = getFloat(jsonObject, "startIndex");
            // If reading startIndex throws a JSONException, yValues is not read and keeps its
            // prior value.
            yValues = getFloatArrayList(jsonObject, "yValues");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String modelJson)
    {
        return new MedicalResearchFhrChart(modelJson);
    }

    @Override
    public String toJson()
    {
        JSONObject jsonObject = new JSONObject();
        putIfNotNull(jsonObject, "startIndex", Float.valueOf(startIndex));
        // The cast to Object makes the call bind to the Object overload of putIfNotNull instead of
        // any list-typed one.
        putIfNotNull(jsonObject, "yValues", (Object) yValues);

        return jsonObject.toString();
    }
}
