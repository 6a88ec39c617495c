/*
 * Holds a profile summary for a medical card and converts it to and from JSON. Unlike
 * UserProfileShortInfo, it keeps the birthday as a java.sql.Date carried in JSON as whole seconds
 * under BirthdayTimestamp, and it holds Sex as an int. Several keys are guarded with isNull, so a
 * missing or null value leaves the field untouched.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import java.sql.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class UserProfileShortInfoMedicalCard extends ResponseModelBase {
    public long Id;
    public String FirstName;
    public String MiddleName;
    public String LastName;
    public Date Birthday;
    public int Sex;
    public String PhoneNumber;
    public boolean PhoneNumberConfirmed;
    public String AvatarUrl;

    public UserProfileShortInfoMedicalCard() {
    }

    public UserProfileShortInfoMedicalCard(String jsonModel) {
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
            // isNull is true both for an absent key and for JSON null, so either case leaves
            // Birthday null; a value of 86400 seconds becomes 86,400,000 milliseconds, one day
            // after the epoch.
            if (!jObj.isNull("BirthdayTimestamp")) {
                this.Birthday = new Date(getLong(jObj, "BirthdayTimestamp") * 1000L);
            }
            // Sex is an int here and is read with getBooleanNullable, unlike the Boolean Sex of
            // UserProfileShortInfo.
            this.Sex = getBooleanNullable(jObj, "Sex");
            // When the key is absent or null the field keeps its value, which on a fresh object is
            // null for PhoneNumber and false for PhoneNumberConfirmed.
            if (!jObj.isNull("PhoneNumber")) {
                this.PhoneNumber = getString(jObj, "PhoneNumber");
            }
            if (!jObj.isNull("PhoneNumberConfirmed")) {
                this.PhoneNumberConfirmed = getBoolean(jObj, "PhoneNumberConfirmed");
            }
            this.AvatarUrl = getString(jObj, "AvatarUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String jsonModel) {
        return new UserProfileShortInfoMedicalCard(jsonModel);
    }

    @Override
    public String toJson() {
        JSONObject obj = new JSONObject();
        putIfNotNull(obj, "Id", Id);
        putIfNotNull(obj, "FirstName", FirstName);
        putIfNotNull(obj, "MiddleName", MiddleName);
        putIfNotNull(obj, "LastName", LastName);
        // Writes Birthday as seconds under the key that parseModel reads; a null Birthday writes
        // no key.
        if (Birthday != null) {
            // Integer division drops the milliseconds, so a Birthday of 1,500 ms is written as 1
            // and parses back as 1,000 ms.
            putIfNotNull(obj, "BirthdayTimestamp", Birthday.getTime() / 1000L);
        }
        putIfNotNull(obj, "Sex", Sex);
        putIfNotNull(obj, "PhoneNumber", PhoneNumber);
        putIfNotNull(obj, "PhoneNumberConfirmed", PhoneNumberConfirmed);
        putIfNotNull(obj, "AvatarUrl", AvatarUrl);

        return obj.toString();
    }
}
