/*
 * Parses a doctor's profile as a patient sees it. The profile covers the name parts, birthday,
 * sex, online state, the about text, call settings, specializations and the month's slots. Nested
 * parts go to the base helpers together with their model classes: CallSettings for one object, and
 * DoctorSpecializationsModel and AvailableSlotsModelResponse for arrays. Each nested model then
 * parses its own part. toJson writes the same keys back out.
 */
package ru.zalmevia.mobile.webrtc.models.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.webrtc.models.ResponseModelBase;

public class DoctorProfileForPatientResponse extends ResponseModelBase {
    public String FirstName;
    public String LastName;
    public String MiddleName;
    public String Birthday;
    /**
     * These fields are boxed types so they can hold null, unlike the primitive OnlineStatusId.
     */
    public Integer ClosedRequestsCount;
    public Boolean Sex;
    public Boolean IsOnline;
    public long OnlineStatusId;
    public String AvatarUrl;
    public ArrayList<DoctorSpecializationsModel> DoctorSpecializations;
    /**
     * This list is read from and written to the "SlotsForMonth" key, not a "Slots" key.
     */
    public List<AvailableSlotsModelResponse> Slots;
    /**
     * The field has the same name as its type. In a class literal such as CallSettings.class the
     * name is still read as the type, because that syntax needs a type name.
     */
    public CallSettings CallSettings;
    public String About;

    public DoctorProfileForPatientResponse(){

    }

    public DoctorProfileForPatientResponse(String jsonString){
        super(jsonString);
    }

    @Override
    public void parseModel(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            FirstName = getString(jsonObject, "FirstName");
            MiddleName = getString(jsonObject, "MiddleName");
            LastName = getString(jsonObject, "LastName");
            Birthday = getString(jsonObject, "Birthday");
            Sex = getBoolean(jsonObject, "Sex");
            AvatarUrl = getString(jsonObject, "AvatarUrl");
            ClosedRequestsCount = getInt(jsonObject, "ClosedRequestsCount");
            IsOnline = getBoolean(jsonObject, "IsOnline");
            OnlineStatusId = getLong(jsonObject, "OnlineStatusId");
            About = getString(jsonObject, "About");
            CallSettings = getObject(jsonObject, "CallSettings", CallSettings.class);
            DoctorSpecializations = getArrayList(jsonObject, "DoctorSpecializations", DoctorSpecializationsModel.class);
            // Each element of "SlotsForMonth" is parsed as one AvailableSlotsModelResponse,
            // meaning one date and its slot values.
            Slots = getArrayList(jsonObject, "SlotsForMonth", AvailableSlotsModelResponse.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String jsonString) {
        return new DoctorProfileForPatientResponse(jsonString);
    }

    @Override
    public String toJson() {
        JSONObject response = new JSONObject();
        this.putIfNotNull(response, "FirstName", FirstName);
        this.putIfNotNull(response, "MiddleName", MiddleName);
        this.putIfNotNull(response, "LastName", LastName);
        this.putIfNotNull(response, "Birthday", Birthday);
        this.putIfNotNull(response, "Sex", Sex);
        this.putIfNotNull(response, "AvatarUrl", AvatarUrl);
        this.putIfNotNull(response, "CallSettings", CallSettings);
        this.putIfNotNull(response, "IsOnline", IsOnline);
        this.putIfNotNull(response, "OnlineStatusId", OnlineStatusId);
        this.putIfNotNull(response, "About", About);
        this.putIfNotNull(response, "ClosedRequestsCount", ClosedRequestsCount);
        this.putIfNotNull(response, "DoctorSpecializations", DoctorSpecializations);
        this.putIfNotNull(response, "SlotsForMonth", Slots);
        return response.toString();
    }
}
