/*
 * Extends the short profile with contact, locale, avatar, status and phone fields, and converts
 * them to and from JSON. parseModel lets the parent fill its fields first, then reads this class's
 * keys from a fresh parse of the same string. toJson starts from the parent's JSON text and adds
 * this class's keys, so each direction covers the inherited keys and the new ones. Keys are
 * written under the same names they are read from, including the lower-case isOnline.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileResponse extends UserProfileShortInfo {
    public String Country;
    public String City;
    public String Language;
    public String PhoneNumber;
    public String Email;
    public String AvatarUrl;
    public String Status;
    public boolean IsMainProfile;
    public Boolean isOnline;
    public long OnlineStatusId;
    public String About;
    public String ContactPhoneNumber;
    public boolean ContactPhoneNumberConfirmed;
    public boolean CanChangeNumber;

    public UserProfileResponse() {
    }

    public UserProfileResponse(String json) {
        super(json);
    }

    @Override
    public void parseModel(String json) {
        // Runs first, so the inherited fields are filled before any key below is read; the two
        // methods each parse the string on their own.
        super.parseModel(json);
        try {
            JSONObject obj = new JSONObject(json);
            Country = getString(obj, "Country");
            City = getString(obj, "City");
            Language = getString(obj, "Language");
            PhoneNumber = getString(obj, "PhoneNumber");
            Email = getString(obj, "Email");
            AvatarUrl = getString(obj, "AvatarUrl");
            Status = getString(obj, "Status");
            IsMainProfile = getBoolean(obj, "IsMainProfile");
            isOnline = getBoolean(obj, "isOnline");
            OnlineStatusId = getLong(obj, "OnlineStatusId");
            About = getString(obj, "About");
            ContactPhoneNumber = getString(obj, "ContactPhoneNumber");
            ContactPhoneNumberConfirmed = getBoolean(obj, "ContactPhoneNumberConfirmed");
            CanChangeNumber = getBoolean(obj, "CanChangeNumber");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String jsonModel) {
        return new UserProfileResponse(jsonModel);
    }

    @Override
    public String toJson() {
        JSONObject obj = new JSONObject();
        try {
            // Re-parses the parent's output so the keys added below land in the same object; if
            // that parse throws, obj stays the empty object created above and the method returns
            // "{}".
            obj = new JSONObject(super.toJson());
            putIfNotNull(obj, "Country", Country);
            putIfNotNull(obj, "City", City);
            putIfNotNull(obj, "Language", Language);
            putIfNotNull(obj, "PhoneNumber", PhoneNumber);
            putIfNotNull(obj, "Email", Email);
            putIfNotNull(obj, "AvatarUrl", AvatarUrl);
            putIfNotNull(obj, "Status", Status);
            putIfNotNull(obj, "IsMainProfile", IsMainProfile);
            putIfNotNull(obj, "isOnline", isOnline);
            putIfNotNull(obj, "OnlineStatusId", OnlineStatusId);
            putIfNotNull(obj, "About", About);
            putIfNotNull(obj, "ContactPhoneNumber", ContactPhoneNumber);
            putIfNotNull(obj, "ContactPhoneNumberConfirmed", ContactPhoneNumberConfirmed);
            putIfNotNull(obj, "CanChangeNumber", CanChangeNumber);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
