/*
 * Holds a consultation protocol. It has seven free-text sections, a diagnosis type id and name, a
 * draft flag, a creator id, two date strings, an optional KtgAnswerIndex and a nested
 * DoctorProfileWithSpecialization under DoctorInfo. parseModel and toJson use the same keys,
 * including the spellings Complains and Recomendation, which must match the JSON exactly.
 * checkIsProtocolEmpty looks only at the seven free-text sections. ConsultationHistory and
 * ConsultationReport each nest one of these under Protocol.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.DoctorProfileWithSpecialization;

public class ConsultationProtocolResponse extends ResponseModelBase {
    public long Id;
    public long RequestId;
    public String Complains;
    public String Anamnesis;
    public String ExaminationResult;
    public String AdditionalResearchResult;
    public String Diagnosis;
    public long DiagnosisTypeId;
    public String DiagnosisTypeName;
    public String TreatmentPlan;
    public String Recomendation;
    /**
     * IsDraft is a boxed Boolean, so it can be null besides true and false; unboxing it into a
     * boolean while it is null throws NullPointerException.
     */
    public Boolean IsDraft;
    public long CreatorId;
    public String CreateDate;
    public String LastModified;
    /**
     * KtgAnswerIndex is a boxed Long filled by getLongNullable, so null is a value distinct from
     * 0, unlike the primitive long ids above.
     */
    public Long KtgAnswerIndex;
    public DoctorProfileWithSpecialization DoctorInfo;


    public ConsultationProtocolResponse() {
    }

    public ConsultationProtocolResponse(String json) {
        super(json);
    }

    @Override
    public void parseModel(String json) {
        // On a JSONException, fields assigned before the failing step keep their new values and
        // later ones keep their previous values.
        try {
            JSONObject obj = new JSONObject(json);
            Id = getLong(obj, "Id");
            RequestId = getLong(obj, "RequestId");
            Complains = getString(obj, "Complains");
            Anamnesis = getString(obj, "Anamnesis");
            ExaminationResult = getString(obj, "ExaminationResult");
            AdditionalResearchResult = getString(obj, "AdditionalResearchResult");
            Diagnosis = getString(obj, "Diagnosis");
            DiagnosisTypeId = getLong(obj, "DiagnosisTypeId");
            DiagnosisTypeName = getString(obj, "DiagnosisTypeName");
            TreatmentPlan = getString(obj, "TreatmentPlan");
            Recomendation = getString(obj, "Recomendation");
            IsDraft = getBoolean(obj, "IsDraft");
            CreatorId = getLong(obj, "CreatorId");
            CreateDate = getString(obj, "CreateDate");
            LastModified = getString(obj, "LastModified");
            KtgAnswerIndex = getLongNullable(obj, "KtgAnswerIndex");
            DoctorInfo = getObject(obj, "DoctorInfo", DoctorProfileWithSpecialization.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String json) {
        return new ConsultationProtocolResponse(json);
    }

    @Override
    public String toJson() {
        JSONObject obj = new JSONObject();
        putIfNotNull(obj, "Id", Id);
        putIfNotNull(obj, "RequestId", RequestId);
        putIfNotNull(obj, "Complains", Complains);
        putIfNotNull(obj, "Anamnesis", Anamnesis);
        putIfNotNull(obj, "ExaminationResult", ExaminationResult);
        putIfNotNull(obj, "AdditionalResearchResult", AdditionalResearchResult);
        putIfNotNull(obj, "Diagnosis", Diagnosis);
        putIfNotNull(obj, "DiagnosisTypeId", DiagnosisTypeId);
        putIfNotNull(obj, "DiagnosisTypeName", DiagnosisTypeName);
        putIfNotNull(obj, "TreatmentPlan", TreatmentPlan);
        putIfNotNull(obj, "Recomendation", Recomendation);
        putIfNotNull(obj, "IsDraft", IsDraft);
        putIfNotNull(obj, "CreatorId", CreatorId);
        putIfNotNull(obj, "CreateDate", CreateDate);
        putIfNotNull(obj, "LastModified", LastModified);
        putIfNotNull(obj, "KtgAnswerIndex", KtgAnswerIndex);
        putIfNotNull(obj, "DoctorInfo", DoctorInfo);
        return obj.toString();
    }

    /**
     * Returns true only when all seven text sections are empty strings. The && chain stops at the
     * first non-empty one, so Complains "" and Anamnesis "cough" give false after two checks. Each
     * of the seven fields must be non-null here, because isEmpty is called on it.
     * DiagnosisTypeName, the dates, the ids and DoctorInfo are not checked.
     */
    public boolean checkIsProtocolEmpty() {
        return Complains.isEmpty()
                && Anamnesis.isEmpty()
                && ExaminationResult.isEmpty()
                && AdditionalResearchResult.isEmpty()
                && Diagnosis.isEmpty()
                && TreatmentPlan.isEmpty()
                && Recomendation.isEmpty();
    }
}
