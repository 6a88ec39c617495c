/*
 * Holds the basic identity of a user profile (ids, names, birthday as text, sex, avatar and a
 * phone validity flag) and converts it to and from JSON through helpers inherited from
 * ResponseModelBase. parseModel and toJson use the same nine keys. UserProfileResponse builds on
 * both methods, adding its own keys after these.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class UserProfileShortInfo extends ResponseModelBase {
    public long Id;
    public long UserId;
    public String FirstName;
    public String MiddleName;
    public String LastName;
    public String Birthday;
    public Boolean Sex;
    public String Avatar;
    public Boolean IsPhoneNumberValid;

    public UserProfileShortInfo() {
    }

    public UserProfileShortInfo(String jsonModel) {
        super(jsonModel);
    }

    @Override
    public void parseModel(String json) {
        try {
            JSONObject jObj = new JSONObject(json);
            this.Id = getLong(jObj, "Id");
            this.FirstName = getString(jObj, "FirstName");
            this.MiddleName = getString(jObj, "MiddleName");
            this.LastName = getString(jObj, "LastName");
            this.Birthday = getString(jObj, "Birthday");
            this.Sex = getBoolean(jObj, "Sex");
            this.UserId = getLong(jObj, "UserId");
            this.Avatar = getString(jObj, "Avatar");
            this.IsPhoneNumberValid = getBoolean(jObj, "IsPhoneNumberValid");
        } catch (JSONException e) {
            // A malformed string makes the JSONObject constructor throw before any field is set,
            // leaving every field at its previous value.
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String jsonModel) {
        // Overrides the base factory so it yields this type.
        return new UserProfileShortInfo(jsonModel);
    }

    @Override
    public String toJson() {
        JSONObject obj = new JSONObject();
        putIfNotNull(obj, "Id", Id);
        putIfNotNull(obj, "FirstName", FirstName);
        putIfNotNull(obj, "MiddleName", MiddleName);
        putIfNotNull(obj, "LastName", LastName);
        putIfNotNull(obj, "Birthday", Birthday);
        putIfNotNull(obj, "Sex", Sex);
        putIfNotNull(obj, "UserId", UserId);
        putIfNotNull(obj, "Avatar", Avatar);
        putIfNotNull(obj, "IsPhoneNumberValid", IsPhoneNumberValid);

        return obj.toString();
    }
}
