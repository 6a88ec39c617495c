/*
 * Immutable body for creating an on-duty consultation. Every field is final and set once, and
 * clientType and os are copied from Repository constants when the object is built. Unlike the
 * RequestModelBase classes it has no getParams, so its public fields are its whole content.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation;

import java.util.List;

import ru.zalmevia.mobile.patient.api.newApi.repository.Repository;

public class CreateConsultationOnDutyRequest {

    public final Integer clientType = Repository.CLIENT_TYPE;
    public final String os = Repository.OS;

    public final String body;
    public final Long targetDoctor;
    public final Integer communicationMethod;
    public final String promocode;
    public final List<String> fileNames;
    public final List<String> audioRecords;
    public final List<String> examinations;
    public final String appVersion;
    public final String comboId;
    public final Integer paymentType;

    /**
     * Takes no unixTime, slotDate or midContractId, unlike CreateConsultationRequest. The lists
     * are kept by reference, so changes a caller makes to them afterwards show through this
     * object.
     */
    public CreateConsultationOnDutyRequest(String body,
                                           Long targetDoctor,
                                           Integer communicationMethod,
                                           String promocode,
                                           List<String> fileNames,
                                           List<String> audioRecords,
                                           List<String> examinations,
                                           String appVersion,
                                           String comboId,
                                           Integer paymentType) {
        this.body = body;
        this.targetDoctor = targetDoctor;
        this.communicationMethod = communicationMethod;
        this.promocode = promocode;
        this.fileNames = fileNames;
        this.audioRecords = audioRecords;
        this.examinations = examinations;
        this.appVersion = appVersion;
        this.comboId = comboId;
        this.paymentType = paymentType;
    }
}
