/*
 * Adds a person id and an avatar URL to the name model. parseModel and toJson each run PersonFio's
 * version first and then handle "PersonId" and "AvatarUrl".
 */
package ru.zalmevia.mobile.webrtc.models.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonFioWithAvatar extends PersonFio {

    public long PersonId;
    public String AvatarUrl;

    public PersonFioWithAvatar() {

    }

    public PersonFioWithAvatar(String jsonString) {
        super(jsonString);
    }

    @Override
    public void parseModel(String jsonString) {
        // The parent reads the names from the same string before this method reads its two keys.
        super.parseModel(jsonString);
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            PersonId = this.getLong(jsonObject, "PersonId");
            AvatarUrl = this.getString(jsonObject, "AvatarUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String jsonString) {
        return new PersonFioWithAvatar(jsonString);
    }

    @Override
    public String toJson() {
        JSONObject jsonObject;
        // The output is built by parsing the parent's JSON string back into a JSONObject and
        // adding keys to it.
        String jsonString = super.toJson();
        try {
            jsonObject = new JSONObject(jsonString);
            this.putIfNotNull(jsonObject, "PersonId", PersonId);
            this.putIfNotNull(jsonObject, "AvatarUrl", AvatarUrl);

        } catch (JSONException e) {
            e.printStackTrace();
            // If that fails, the parent's JSON is returned, so the names are kept but PersonId and
            // AvatarUrl are dropped.
            return jsonString;
        }
        return jsonObject.toString();
    }
}
