/*
 * Immutable holder for a specialization id, a file name and person details; all three fields are
 * final and set only by the constructor.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Payment;

public class CreateContractRequest {
    public final Long doctorSpecializationId;
    public final String fileName;
    public final CreateContractPersonInfo personInfo;

    public CreateContractRequest(Long doctorSpecializationId, String fileName, CreateContractPersonInfo personInfo) {
        this.doctorSpecializationId = doctorSpecializationId;
        this.fileName = fileName;
        this.personInfo = personInfo;
    }
}
