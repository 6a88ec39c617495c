/*
 * Represents one user agreement: id, title, body, type group, version, language, and active and
 * deleted flags. parseModel reads each field from the JSON key of the same name. toJson builds a
 * new object with those same keys.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class UserAgreement extends ResponseModelBase {

    public long Id;
    public String Title;
    public String Body;
    public String TypeGroup;
    public String Version;
    public String Language;
    /**
     * Primitive flags start as false and can never be null.
     */
    public boolean IsActive;
    public boolean IsDeleted;

    public UserAgreement(){}
    public UserAgreement(String model) {super(model);}

    @Override
    public void parseModel(String response) {

        try {

            JSONObject jsonObject = new JSONObject(response);


            // A JSON failure stops reading at that point; the exception is printed and fields read
            // before it keep their new values.
            Id = getLong(jsonObject,"Id");
            Title = getString(jsonObject,"Title");
            Body = getString(jsonObject,"Body");
            TypeGroup = getString(jsonObject,"TypeGroup");
            Version = getString(jsonObject,"Version");
            Language = getString(jsonObject,"Language");
            IsActive = getBoolean(jsonObject,"IsActive");
            IsDeleted = getBoolean(jsonObject,"IsDeleted");

        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String response) {
        return new UserAgreement(response);
    }

    @Override
    public String toJson() {
        JSONObject jsonObject = new JSONObject();


        // Id and both flags are primitives, so they are passed on as non-null values even when
        // they are 0 or false.
        putIfNotNull(jsonObject,"Id",Id);
        putIfNotNull(jsonObject,"Title",Title);
        putIfNotNull(jsonObject,"Body",Body);
        putIfNotNull(jsonObject,"TypeGroup",TypeGroup);
        putIfNotNull(jsonObject,"Version",Version);
        putIfNotNull(jsonObject,"Language",Language);
        putIfNotNull(jsonObject,"IsActive",IsActive);
        putIfNotNull(jsonObject,"IsDeleted",IsDeleted);

        return jsonObject.toString();
    }
}
