/*
 * Adds a person id and avatar URL to PersonFio's three-part name. parseModel and toJson both call
 * the parent first, then layer these two fields onto the same JSON. The doctor profile in turn
 * extends that JSON.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonFioWithAvatar extends PersonFio {

    /**
     * Primitive, so it stays 0 when not parsed and always reaches toJson as a non-null value.
     */
    public long PersonId;
    public String AvatarUrl;

    public PersonFioWithAvatar(){}
    public PersonFioWithAvatar(String model) {super(model);}

    @Override
    public void parseModel(String response) {
        super.parseModel(response);

        try {
            JSONObject jsonObject = new JSONObject(response);

            PersonId = getLong(jsonObject,"PersonId");
            AvatarUrl = getString(jsonObject,"AvatarUrl");
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String response) {
        return new PersonFioWithAvatar(response);
    }

    @Override
    public String toJson() {
        String response = super.toJson();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(response);

            putIfNotNull(jsonObject,"PersonId",PersonId);
            putIfNotNull(jsonObject,"AvatarUrl",AvatarUrl);
        }catch(JSONException e){
            e.printStackTrace();
            // If the parent's JSON cannot be reparsed, it is returned as it is, without PersonId
            // and AvatarUrl.
            return response;
        }
        return jsonObject.toString();
    }
}
