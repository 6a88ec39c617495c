/*
 * Reads a creation date string and a list of doctor profiles under the key Members, parsing each
 * element as DoctorProfileWithSpecialization, and writes both back under the same keys.
 * ConsultationHistory and ConsultationReport each nest one of these under their Consilium key.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Consilium;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorProfileWithSpecialization;

public class ConsiliumRequest extends ResponseModelBase {
    public String CreateDate;
    public ArrayList<DoctorProfileWithSpecialization> Members;

    public ConsiliumRequest() {
    }

    public ConsiliumRequest(String json) {
        super(json);
    }

    @Override
    public void parseModel(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            CreateDate = getString(obj, "CreateDate");
            // The element type passed to getArrayList decides how each member is parsed, so it
            // must match the field's generic type.
            Members = getArrayList(obj, "Members", DoctorProfileWithSpecialization.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String json) {
        return new ConsiliumRequest(json);
    }

    @Override
    public String toJson() {
        JSONObject obj = new JSONObject();
        putIfNotNull(obj, "CreateDate", CreateDate);
        putIfNotNull(obj, "Members", Members);
        return obj.toString();
    }
}
