/*
 * Adds a doctor's documents to a specialization. parseModel reads the parent's fields first and
 * then reads "DoctorSpecializationDocuments" as a list of DoctorDocumentsModel. toJson adds that
 * key on top of the parent's JSON.
 */
package ru.zalmevia.mobile.webrtc.models.UserProfile;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorSpecializationsModel extends DoctorsSpecializationsWithNoDocs {
    public ArrayList<DoctorDocumentsModel> DoctorSpecializationDocuments;

    public DoctorSpecializationsModel() {

    }

    public DoctorSpecializationsModel(final String jsonString) {
        super(jsonString);
    }

    @Override
    public void parseModel(final String jsonString) {
        // The parent reads the shared specialization fields from the same string; this method adds
        // only the documents list.
        super.parseModel(jsonString);
        try {
            final JSONObject reader = new JSONObject(jsonString);
            DoctorSpecializationDocuments = getArrayList(reader, "DoctorSpecializationDocuments", DoctorDocumentsModel.class);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(final String jsonString) {
        return new DoctorSpecializationsModel(jsonString);
    }

    @Override
    public String toJson() {
        JSONObject jsonObject;
        final String jsonString = super.toJson();
        try {
            jsonObject = new JSONObject(jsonString);
            putIfNotNull(jsonObject, "DoctorSpecializationDocuments", DoctorSpecializationDocuments);
        } catch (final JSONException e) {
            // On failure this falls back to an empty JSON object, so the output is "{}" and the
            // parent's fields are dropped as well.
            jsonObject = new JSONObject();
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
