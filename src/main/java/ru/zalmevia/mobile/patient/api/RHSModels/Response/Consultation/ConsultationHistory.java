/*
 * Describes one past consultation: a request, a protocol, a consilium and a list of medical
 * research entries, each parsed by its own model class. The list is kept in the field
 * MedicalResearches but is read and written under the JSON key Examinations. A rename on either
 * side must keep that key. ConsultationHistoryResponse holds a list of these.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consilium.ConsiliumRequest;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearchInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class ConsultationHistory extends ResponseModelBase {
    public ConsultationRequest Request;
    public ConsultationProtocolResponse Protocol;
    public ConsiliumRequest Consilium;
    public ArrayList<MedicalResearchInfo> MedicalResearches;

    public ConsultationHistory() {
    }

    public ConsultationHistory(String json) {
        super(json);
    }

    @Override
    public void parseModel(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            Request = getObject(obj, "Request", ConsultationRequest.class);
            Protocol = getObject(obj, "Protocol", ConsultationProtocolResponse.class);
            Consilium = getObject(obj, "Consilium", ConsiliumRequest.class);
            // Key Examinations maps to MedicalResearches here, while ConsultationReport keeps the
            // same element type in a field that is itself named Examinations.
            MedicalResearches = getArrayList(obj, "Examinations", MedicalResearchInfo.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String json) {
        return new ConsultationHistory(json);
    }

    @Override
    public String toJson() {
        JSONObject obj = new JSONObject();
        putIfNotNull(obj, "Request", Request);
        putIfNotNull(obj, "Protocol", Protocol);
        putIfNotNull(obj, "Consilium", Consilium);
        putIfNotNull(obj, "Examinations", MedicalResearches);
        return obj.toString();
    }
}
