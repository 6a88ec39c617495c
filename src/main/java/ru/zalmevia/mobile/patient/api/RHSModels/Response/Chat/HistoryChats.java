/*
 * Carries one chat record and writes it back under the same keys. The record has channel names, an
 * auth token, a user id and a date. It also has a patient side and a doctor side, each with a user
 * id, a token and a nested PersonFio name. parseModel reads every field by key, toJson writes each
 * back under the identical key, and createModel builds a fresh instance from other text. ChatInfo
 * fills its HistoryChats list with these.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Chat;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.PersonFio;

public class HistoryChats extends ResponseModelBase{
    public String Channel;
    public String SideChannel;
    public String AuthToken;
    public long UserId;
    public String CreateDate;
    public long PatientUserId;
    public String PatientToken;
    public PersonFio PatientName;
    public long DoctorUserId;
    public String DoctorToken;
    public PersonFio DoctorName;

    /**
     * This is the only constructor, so every instance is built from JSON text; there is no empty
     * instance to fill by hand.
     */
    public HistoryChats(String json) {
        super(json);
    }

    @Override
    public void parseModel(String json) {
        // On a JSONException, the fields assigned before the failing step keep their new values
        // and the rest keep their previous ones.
        try {
            JSONObject obj = new JSONObject(json);
            Channel = getString(obj, "Channel");
            SideChannel = getString(obj, "SideChannel");
            AuthToken = getString(obj, "AuthToken");
            UserId = getLong(obj, "UserId");
            CreateDate = getString(obj, "CreateDate");
            PatientUserId = getLong(obj, "PatientUserId");
            PatientToken = getString(obj, "PatientToken");
            PatientName = getObject(obj, "PatientName", PersonFio.class);
            DoctorUserId = getLong(obj, "DoctorUserId");
            DoctorToken = getString(obj, "DoctorToken");
            // Patient and doctor names both go through getObject with PersonFio, so the two sides
            // share one parsing path.
            DoctorName = getObject(obj, "DoctorName", PersonFio.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String json) {
        return new HistoryChats(json);
    }

    @Override
    public String toJson() {
        JSONObject obj = new JSONObject();
        putIfNotNull(obj, "Channel", Channel);
        putIfNotNull(obj, "SideChannel", SideChannel);
        putIfNotNull(obj, "AuthToken", AuthToken);
        putIfNotNull(obj, "UserId", UserId);
        putIfNotNull(obj, "CreateDate", CreateDate);
        putIfNotNull(obj, "PatientUserId", PatientUserId);
        putIfNotNull(obj, "PatientToken", PatientToken);
        putIfNotNull(obj, "PatientName", PatientName);
        putIfNotNull(obj, "DoctorUserId", DoctorUserId);
        putIfNotNull(obj, "DoctorToken", DoctorToken);
        putIfNotNull(obj, "DoctorName", DoctorName);
        return obj.toString();
    }
}
