/*
 * Holds the fields of a consultation protocol and flattens them into a fresh string map on each
 * getParams call. The long ids and the draft flag always produce a key. The String fields always
 * produce a key, holding an empty string when null. The boxed Long fields are left out when null.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation;

import java.util.HashMap;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class ConsultationProtocolModel extends RequestModelBase {

    public long Id;
    public long RequestId;
    public String Complains;
    public String Anamnesis;
    public String ExaminationResult;
    public String AdditionalResearchResult;
    public String Diagnosis;
    public Long DiagnosisTypeId;
    public String TreatmentPlan;
    public String Recomendation;
    public boolean IsDraft;
    public Long KtgAnswerIndex;
    public Long DoctorProfileId;

    public ConsultationProtocolModel() {
    }

    /**
     * Id, RequestId and isDraft are unboxed into primitive fields, so passing null for any of them
     * throws NullPointerException.
     */
    public ConsultationProtocolModel(Long id,
                                     Long requestId,
                                     String complains,
                                     String anamnesis,
                                     String examinationResult,
                                     String additionalResearchResult,
                                     String diagnosis,
                                     Long diagnosisTypeId,
                                     String treatmentPlan,
                                     String recomendation,
                                     Boolean isDraft,
                                     Long KtgAnswerIndex,
                                     Long DoctorProfileId) {

        this.Id = id;
        this.RequestId = requestId;
        this.Complains = complains;
        this.Anamnesis = anamnesis;
        this.ExaminationResult = examinationResult;
        this.AdditionalResearchResult = additionalResearchResult;
        this.Diagnosis = diagnosis;
        this.DiagnosisTypeId = diagnosisTypeId;
        this.TreatmentPlan = treatmentPlan;
        this.Recomendation = recomendation;
        this.IsDraft = isDraft;
        this.KtgAnswerIndex = KtgAnswerIndex;
        this.DoctorProfileId = DoctorProfileId;

    }

    @Override
    public HashMap<String, String> getParams() {
        // A new local map is built here instead of the inherited one, so repeated calls never see
        // keys left from an earlier call.
        HashMap<String, String> params = new HashMap<>();
        // An Id of 42 is sent as "42". After the no-argument constructor Id is sent as "0", since
        // a primitive long defaults to zero.
        putIfNotNull(params, "Id", Id);
        putIfNotNull(params, "RequestId", RequestId);
        putIfNotNull(params, "Complains", Complains);
        putIfNotNull(params, "Anamnesis", Anamnesis);
        putIfNotNull(params, "ExaminationResult", ExaminationResult);
        putIfNotNull(params, "AdditionalResearchResult", AdditionalResearchResult);
        putIfNotNull(params, "Diagnosis", Diagnosis);
        putIfNotNull(params, "DiagnosisTypeId", DiagnosisTypeId);
        putIfNotNull(params, "TreatmentPlan", TreatmentPlan);
        putIfNotNull(params, "Recomendation", Recomendation);
        // The boolean is boxed and sent as the text "true" or "false".
        putIfNotNull(params, "IsDraft", IsDraft);
        putIfNotNull(params, "KtgAnswerIndex", KtgAnswerIndex);
        putIfNotNull(params, "DoctorProfileId", DoctorProfileId);
        return params;
    }
}
