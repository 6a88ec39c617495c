/*
 * Immutable body for creating a consultation with a time and a slot date. All fields are final and
 * set once by the constructor, and clientType and os come from Repository constants at
 * construction. It holds the fields of the on-duty request plus unixTime, slotDate and
 * midContractId, and has no parameter-map method of its own.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation;

import java.util.List;

import ru.zalmevia.mobile.patient.api.newApi.repository.Repository;

public class CreateConsultationRequest {

    public final Integer clientType = Repository.CLIENT_TYPE;
    public final String os = Repository.OS;

    public final String body;
    public final Long targetDoctor;
    public final Long unixTime;
    public final String slotDate;
    public final Integer communicationMethod;
    public final String promocode;
    public final Long midContractId;
    public final List<String> fileNames;
    public final List<String> audioRecords;
    public final List<String> examinations;
    public final String appVersion;
    public final String comboId;
    public final Integer paymentType;

    /**
     * Each argument is stored as given, nulls included, and the boxed types let any of these
     * values be absent. The lists are kept by reference, so a caller's later changes to them show
     * here.
     */
    public CreateConsultationRequest(String body,
                                     Long targetDoctor,
                                     Long unixTime,
                                     String slotDate,
                                     Integer communicationMethod,
                                     String promocode,
                                     Long midContractId,
                                     List<String> fileNames,
                                     List<String> audioRecords,
                                     List<String> examinations,
                                     String appVersion,
                                     String comboId,
                                     Integer paymentType) {
        this.body = body;
        this.targetDoctor = targetDoctor;
        this.unixTime = unixTime;
        this.slotDate = slotDate;
        this.communicationMethod = communicationMethod;
        this.promocode = promocode;
        this.midContractId = midContractId;
        this.fileNames = fileNames;
        this.audioRecords = audioRecords;
        this.examinations = examinations;
        this.appVersion = appVersion;
        this.comboId = comboId;
        this.paymentType = paymentType;
    }
}
