/*
 * Maps one chat history JSON object to public fields and back, with a user id, token and PersonFio
 * name for both the patient side and the doctor side. parseModel reads each key named after its
 * field, toJson writes the same keys in the same order, and createModel parses a new instance from
 * a string.
 */
package ru.zalmevia.mobile.webrtc.models.Chat;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.webrtc.models.ResponseModelBase;
import ru.zalmevia.mobile.webrtc.models.UserProfile.PersonFio;

public class HistoryChats extends ResponseModelBase {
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


    @Override
    public Object createModel(String model) {
        return new HistoryChats(model);
    }

    public HistoryChats(String model) {
        super(model);
    }

    @Override
    public void parseModel(String model) {
        // A JSONException at any step stops parsing, so fields after the failing key keep their
        // defaults.
        try {
            JSONObject json = new JSONObject(model);

            this.Channel = super.getString(json, "Channel");

            this.SideChannel = super.getString(json, "SideChannel");

            this.AuthToken = super.getString(json, "AuthToken");

            this.UserId = super.getLong(json, "UserId");

            this.CreateDate = super.getString(json, "CreateDate");

            this.PatientUserId = super.getLong(json, "PatientUserId");

            this.PatientToken = super.getString(json, "PatientToken");

            // PatientName and DoctorName are read with PersonFio as the target class, so each
            // arrives as a parsed PersonFio rather than raw JSON.
            this.PatientName = super.getObject(json, "PatientName", PersonFio.class);

            this.DoctorUserId = super.getLong(json, "DoctorUserId");

            this.DoctorToken = super.getString(json, "DoctorToken");

            this.DoctorName = super.getObject(json, "DoctorName", PersonFio.class);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toJson() {
        JSONObject json = new JSONObject();

        super.putIfNotNull(json, "Channel", this.Channel);

        super.putIfNotNull(json, "SideChannel", this.SideChannel);

        super.putIfNotNull(json, "AuthToken", this.AuthToken);

        // The user-id fields are primitive longs, so their boxed values are never null and these
        // keys are always passed on, as 0 when never parsed.
        super.putIfNotNull(json, "UserId", this.UserId);

        super.putIfNotNull(json, "CreateDate", this.CreateDate);

        super.putIfNotNull(json, "PatientUserId", this.PatientUserId);

        super.putIfNotNull(json, "PatientToken", this.PatientToken);

        super.putIfNotNull(json, "PatientName", this.PatientName);

        super.putIfNotNull(json, "DoctorUserId", this.DoctorUserId);

        super.putIfNotNull(json, "DoctorToken", this.DoctorToken);

        super.putIfNotNull(json, "DoctorName", this.DoctorName);

        return json.toString();
    }
}
