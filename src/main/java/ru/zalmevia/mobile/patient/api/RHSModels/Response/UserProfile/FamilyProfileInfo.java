/*
 * Summarises one family profile: id, nested name, status text, counter, main-profile and
 * unread-event flags, avatar URL and sex. The name is parsed as a nested PersonFio object. toJson
 * writes every field back under the key it was read from.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class FamilyProfileInfo extends ResponseModelBase {

    /**
     * Boxed types, so each field can hold null as well as a value.
     */
    public Long ProfileId;
    public PersonFio Fio;
    public String Status;
    public Long Counter;
    public Boolean IsMainProfile;
    public String AvatarUrl;
    public Boolean Sex;
    public Boolean HasUnreadEvent;

    public FamilyProfileInfo(){}
    public FamilyProfileInfo(String model) {super(model);}

    @Override
    public void parseModel(String response) {

        try {
            JSONObject jsonObject = new JSONObject(response);

            ProfileId = getLong(jsonObject,"ProfileId");
            // The nested JSON object is read into a PersonFio by the base class helper, with the
            // PersonFio class passed to choose the type.
            Fio = getObject(jsonObject,"Fio", PersonFio.class);
            Status = getString(jsonObject,"Status");
            Counter = getLong(jsonObject,"Counter");
            IsMainProfile = getBoolean(jsonObject,"IsMainProfile");
            AvatarUrl = getString(jsonObject,"AvatarUrl");
            Sex = getBoolean(jsonObject,"Sex");
            HasUnreadEvent = getBoolean(jsonObject,"HasUnreadEvent");
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String response) {
        return new FamilyProfileInfo(response);
    }

    @Override
    public String toJson() {
        JSONObject jsonObject = new JSONObject();

        putIfNotNull(jsonObject,"ProfileId",ProfileId);
        // The PersonFio object is handed to putIfNotNull as it is, and that helper decides how it
        // becomes JSON.
        putIfNotNull(jsonObject,"Fio",Fio);
        putIfNotNull(jsonObject,"Status",Status);
        putIfNotNull(jsonObject,"Counter",Counter);
        putIfNotNull(jsonObject,"IsMainProfile",IsMainProfile);
        putIfNotNull(jsonObject,"AvatarUrl",AvatarUrl);
        putIfNotNull(jsonObject,"Sex",Sex);
        putIfNotNull(jsonObject,"HasUnreadEvent",HasUnreadEvent);

        return jsonObject.toString();
    }
}
