/*
 * Extends a doctor specialization with the list of its documents, parsed and written on top of the
 * fields handled by DoctorsSpecializationsWithNoDocs.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorSpecializationsModel extends DoctorsSpecializationsWithNoDocs {

    public ArrayList<DoctorDocumentsModel> DoctorSpecializationDocuments;

    public DoctorSpecializationsModel(){}
    public DoctorSpecializationsModel(String response){super(response);}

    @Override
    public void parseModel(String response) {
        // The parent reads the specialization fields first, so only the documents list is read
        // here.
        super.parseModel(response);

        try {
            JSONObject jsonObject = new JSONObject(response);
            DoctorSpecializationDocuments = getArrayList(jsonObject,"DoctorSpecializationDocuments",DoctorDocumentsModel.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String response) {
        return new DoctorSpecializationsModel(response);
    }
    @Override
    public String toJson() {
        String response = super.toJson();

        // If the parent's JSON fails to parse, this pre-built empty object is what gets returned,
        // giving "{}" rather than the parent's text.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(response);
            putIfNotNull(jsonObject,"DoctorSpecializationDocuments",DoctorSpecializationDocuments);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
