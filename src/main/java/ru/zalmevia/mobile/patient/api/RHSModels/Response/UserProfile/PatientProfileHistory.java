/*
 * Carries the basic identity of a patient in history records: user id, first, middle and last
 * name, and avatar URL. These are read from and written to flat JSON keys.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class PatientProfileHistory extends ResponseModelBase {

    /**
     * Primitive long, so it is 0 until parsed and is always passed to toJson as a non-null value.
     */
    public long UserId;
    public String FirstName;
    public String MiddleName;
    public String LastName;
    public String AvatarUrl;

    public PatientProfileHistory(){}
    public PatientProfileHistory(String model) {super(model);}

    @Override
    public void parseModel(String response) {

        // A JSON failure is only printed, and fields keep whatever values they had when it
        // happened.
        try {
            JSONObject jsonObject = new JSONObject(response);
            UserId = getLong(jsonObject,"UserId");
            AvatarUrl = getString(jsonObject,"AvatarUrl");
            FirstName = getString(jsonObject,"FirstName");
            MiddleName = getString(jsonObject,"MiddleName");
            LastName = getString(jsonObject,"LastName");
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String response) {
        return new PatientProfileHistory(response);
    }

    @Override
    public String toJson() {
        JSONObject jsonObject = new JSONObject();

        // Keys match the ones parseModel reads, so this output can be parsed back into the same
        // fields.
        putIfNotNull(jsonObject,"UserId",UserId);
        putIfNotNull(jsonObject,"AvatarUrl",AvatarUrl);
        putIfNotNull(jsonObject,"FirstName",FirstName);
        putIfNotNull(jsonObject,"MiddleName",MiddleName);
        putIfNotNull(jsonObject,"LastName",LastName);

        return jsonObject.toString();
    }
}
