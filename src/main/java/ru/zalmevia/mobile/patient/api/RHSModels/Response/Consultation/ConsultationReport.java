/*
 * Groups the data for one consultation: a request with profile, a protocol, a chat, a timeout, a
 * consilium, a list of examinations and payment info. Each nested value is parsed by its own model
 * class. The chat is read and written under the key Chat although the field is ChatInfo, and the
 * other keys equal the field names. toJson mirrors parseModel key for key, so its output parses
 * back into the same structure.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Chat.ChatInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consilium.ConsiliumRequest;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearchInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class ConsultationReport extends ResponseModelBase {
    public ConsultationRequestWithProfile Request;
    public ConsultationProtocolResponse Protocol;
    /**
     * The field shares its name with its type; ChatInfo.class below is a class literal and so
     * names the type, not this field.
     */
    public ChatInfo ChatInfo;
    //In seconds
    public int TimeOutSeconds;
    public ConsiliumRequest Consilium;
    public ArrayList<MedicalResearchInfo> Examinations;
    public ConsultationPayInfo PayInfo;

    public ConsultationReport() {
    }

    public ConsultationReport(String json) {
        super(json);
    }

    @Override
    public void parseModel(String json) {
        // A JSONException stops at the failing step; fields set before it keep their new values
        // and the rest keep prior ones.
        try {
            JSONObject obj = new JSONObject(json);
            Request = getObject(obj, "Request", ConsultationRequestWithProfile.class);
            Protocol = getObject(obj, "Protocol", ConsultationProtocolResponse.class);
            ChatInfo = getObject(obj, "Chat", ChatInfo.class);
            TimeOutSeconds = getInt(obj, "TimeOutSeconds");
            Consilium = getObject(obj, "Consilium", ConsiliumRequest.class);
            // Same element type and key as ConsultationHistory's MedicalResearches, so both read
            // an Examinations array the same way.
            Examinations = getArrayList(obj, "Examinations", MedicalResearchInfo.class);
            PayInfo = getObject(obj, "PayInfo", ConsultationPayInfo.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String json) {
        return new ConsultationReport(json);
    }

    @Override
    public String toJson() {
        JSONObject obj = new JSONObject();
        putIfNotNull(obj, "Request", Request);
        putIfNotNull(obj, "Protocol", Protocol);
        // The key must stay Chat to match parseModel, even if the field is renamed.
        putIfNotNull(obj, "Chat", ChatInfo);
        putIfNotNull(obj, "TimeOutSeconds", TimeOutSeconds);
        putIfNotNull(obj, "Consilium", Consilium);
        putIfNotNull(obj, "Examinations", Examinations);
        putIfNotNull(obj, "PayInfo", PayInfo);
        return obj.toString();
    }
}
