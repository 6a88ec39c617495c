/*
 * Carries two integer measurements, Weight and Height, between JSON and fields. parseModel reads
 * them, toJson writes them, and createModel builds a new instance from a body.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.MedicalCard;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class MainScreenData extends ResponseModelBase {

    public int Weight; //вес, если не указан, то 0
    public int Height; //рост, если не указан, то 0

    public MainScreenData(String jsonBody){
        super(jsonBody);
    }

    public MainScreenData()
    {

    }

    @Override
    public void parseModel(String jsonBody) {

        // Weight is set before Height, so a JSONException while reading Height leaves Weight
        // updated and Height unchanged.
        try{
            JSONObject jsonObject = new JSONObject(jsonBody);

            this.Weight = getInt(jsonObject, "Weight");
            this.Height = getInt(jsonObject, "Height");

        }catch (JSONException  e){
            e.printStackTrace();
        }

    }

    @Override
    public Object createModel(String jsonBody) {
        return new MainScreenData(jsonBody);
    }

    @Override
    public String toJson() {
        JSONObject jsonObject = new JSONObject();

        putIfNotNull(jsonObject, "Weight", this.Weight);
        putIfNotNull(jsonObject, "Height", this.Height);

        return jsonObject.toString();
    }
}
