/*
 * Holds three request counters for a doctor: in progress, closed and total. They are read from and
 * written to JSON as flat integer fields.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class DoctorStatisticModel extends ResponseModelBase {

    /**
     * Primitive ints, so each counter is 0 until parsed and keeps its earlier value if parsing
     * fails before reaching it.
     */
    public int RequestsInProgress;
    public int RequestsClosed;
    public int RequestsTotal;

    public DoctorStatisticModel(){}
    public DoctorStatisticModel(String model) {super(model);}

    @Override
    public void parseModel(String response) {

        try {
            JSONObject jsonObject = new JSONObject(response);
            RequestsInProgress = getInt(jsonObject,"RequestsInProgress");
            RequestsClosed = getInt(jsonObject,"RequestsClosed");
            RequestsTotal = getInt(jsonObject,"RequestsTotal");
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String response) {
        return new DoctorStatisticModel(response);
    }

    @Override
    public String toJson() {
        // A fresh object holding only the three counters; the ints are boxed, so each is passed as
        // a non-null value, including 0.
        JSONObject jsonObject = new JSONObject();

        putIfNotNull(jsonObject,"RequestsInProgress",RequestsInProgress);
        putIfNotNull(jsonObject,"RequestsClosed",RequestsClosed);
        putIfNotNull(jsonObject,"RequestsTotal",RequestsTotal);

        return jsonObject.toString();
    }
}
