/*
 * Extends ConsultationRequest with a patient profile, a slot date, a duty flag and a cost.
 * parseModel and toJson each run the parent's version first and then handle only these extra keys,
 * so the parent's keys are handled only in the parent class.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.UserProfileShortInfo;

public class ConsultationRequestWithProfile extends ConsultationRequest {
    public String SlotDate;
    public UserProfileShortInfo Profile;
    public boolean IsDuty;
    public long Cost;

    public ConsultationRequestWithProfile() {
    }

    public ConsultationRequestWithProfile(String json) {
        super(json);
    }

    @Override
    public void parseModel(String json) {
        // The parent fills its fields first. The string is then parsed a second time to read the
        // four extra keys, and a JSONException at that point leaves those four at their prior
        // values.
        super.parseModel(json);
        try {
            JSONObject root = new JSONObject(json);
            Profile = getObject(root, "Profile", UserProfileShortInfo.class);
            SlotDate = getString(root, "SlotDate");
            IsDuty = getBoolean(root, "IsDuty");
            Cost = getLong(root, "Cost");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String json) {
        return new ConsultationRequestWithProfile(json);
    }


    @Override
    public String toJson() {
        // Starts as an empty object so the catch path still has something to return. If reparsing
        // the parent's output fails, the result is {} with no parent keys at all.
        JSONObject root = new JSONObject();
        try {
            root = new JSONObject(super.toJson());
            root.putOpt("Profile", Profile != null ? new JSONObject(Profile.toJson()) : null);
            // Uses plain put, unlike the putIfNotNull calls around it. org.json removes the key
            // when the value is null, so a null SlotDate leaves the key out of the output.
            root.put("SlotDate", SlotDate);
            putIfNotNull(root, "IsDuty", IsDuty);
            putIfNotNull(root, "Cost", Cost);
            return root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return root.toString();
    }
}
