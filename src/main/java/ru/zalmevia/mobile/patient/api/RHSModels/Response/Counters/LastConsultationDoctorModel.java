package ru.zalmevia.mobile.patient.api.RHSModels.Response.Counters;

import org.json.JSONException;
import org.json.JSONObject;

// Последнее обращение Doctor
public class LastConsultationDoctorModel extends LastConsultationModel {

    /**
     * Boxed, so it stays null when never parsed.
     */
    public Boolean HasUnread;

    public LastConsultationDoctorModel() {

    }

    public LastConsultationDoctorModel(String fromJson) {
        super(fromJson);
    }

    @Override
    public void parseModel(String fromJson) {
        // Base fields are parsed first. A JSONException there is caught inside the base, so
        // HasUnread is still read.
        super.parseModel(fromJson);
        try {
            JSONObject j = new JSONObject(fromJson);
            this.HasUnread = getBoolean(j, "HasUnread");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String fromJson) {
        return new LastConsultationDoctorModel(fromJson);
    }

    @Override
    public String toJson() {
        try {
            JSONObject j = new JSONObject();

            putIfNotNull(j, "HasUnread", this.HasUnread);

            return j.toString();
        } catch (Exception e)
        {
            return "";
        }
    }

}
