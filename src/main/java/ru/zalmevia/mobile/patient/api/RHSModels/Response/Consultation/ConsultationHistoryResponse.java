/*
 * Pairs a PatientProfileHistory profile with a list of ConsultationHistory entries, read under
 * PatientProfile and History. Unlike the other models, toJson puts History only after an explicit
 * null check, and it always calls PatientProfile.toJson() before storing the result.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.PatientProfileHistory;

public class ConsultationHistoryResponse extends ResponseModelBase {
    public PatientProfileHistory PatientProfile;
    public ArrayList<ConsultationHistory> History;

    public ConsultationHistoryResponse() {
    }

    public ConsultationHistoryResponse(String json) {
        super(json);
    }

    @Override
    public void parseModel(String json) {
        try {
            // On a JSONException neither field is assigned past the failing step, so both can keep
            // prior values.
            JSONObject obj = new JSONObject(json);
            PatientProfile = getObject(obj, "PatientProfile", PatientProfileHistory.class);
            History = getArrayList(obj, "History", ConsultationHistory.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String json) {
        return new ConsultationHistoryResponse(json);
    }

    @Override
    public String toJson() {
        JSONObject obj = new JSONObject();
        // History is put as an array of each item's JSON text, which getArrayList reads back;
        // PatientProfile is put as JSON text, which getObject reads back through getString.
        if (History != null) {
            putIfNotNull(obj, "History", History);
        }
        // PatientProfile must be non-null when toJson runs, since toJson is called on it directly,
        // while History has a null check above.
        putIfNotNull(obj, "PatientProfile", PatientProfile.toJson());
        return obj.toString();
    }
}
