/*
 * Carries a status reply made of a status id, an online flag and a duty flag, mapped to and from
 * JSON keys of the same names.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class StatusModel extends ResponseModelBase {

    public Long StatusId;
    public Boolean IsOnline;
    /**
     * Primitive boolean, unlike IsOnline, so it is false until parsed and can never be null.
     */
    public boolean IsDuty;

    public StatusModel(){}
    public StatusModel(String model) {super(model);}

    @Override
    public void parseModel(String response) {

        try {
            JSONObject jsonObject = new JSONObject(response);
            StatusId = getLong(jsonObject,"StatusId");
            IsOnline = getBoolean(jsonObject,"IsOnline");
            IsDuty = getBoolean(jsonObject,"IsDuty");

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String response) {
        return new StatusModel(response);
    }

    @Override
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        putIfNotNull(jsonObject,"StatusId",StatusId);
        putIfNotNull(jsonObject,"IsOnline",IsOnline);
        // Boxed from a primitive, IsDuty is always passed as a non-null value, even when it is
        // false.
        putIfNotNull(jsonObject,"IsDuty",IsDuty);

        return jsonObject.toString();
    }
}
