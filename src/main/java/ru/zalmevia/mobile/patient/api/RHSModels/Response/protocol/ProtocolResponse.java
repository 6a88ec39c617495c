/*
 * Immutable consultation protocol. The constructor sets the record id, consultation link,
 * recommendation, anamnesis, notes, doctor name, creation date and disease list. The getters
 * return these values exactly as stored.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.protocol;

import java.util.List;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.diseases.Disease;

public class ProtocolResponse {

    private final Long id;

    private final Long consultationId;

    private final String recommendation;

    private final String anamnesis;

    private final String notes;

    private final String dutyDoctorFio;

    /**
     * The creation date stays a raw String; parsing and time-zone handling are left to callers.
     */
    private final String createDate;

    /**
     * The disease list is stored by reference, so getMkB10s returns the list the constructor
     * received. That list may be empty or null.
     */
    private final List<Disease> mkB10s;

    public ProtocolResponse(Long id, Long consultationId, String recommendation,
            String anamnesis,
            String notes, String dutyDoctorFio, String createDate, List<Disease> mkB10s) {
        this.id = id;
        this.consultationId = consultationId;
        this.recommendation = recommendation;
        this.anamnesis = anamnesis;
        this.notes = notes;
        this.dutyDoctorFio = dutyDoctorFio;
        this.createDate = createDate;
        this.mkB10s = mkB10s;
    }

    public Long getId() {
        return id;
    }

    public Long getConsultationId() {
        return consultationId;
    }

    public String getRecommendation() {
        return recommendation;
    }

    public String getAnamnesis() {
        return anamnesis;
    }

    public String getNotes() {
        return notes;
    }

    public String getDutyDoctorFio() {
        return dutyDoctorFio;
    }

    public String getCreateDate() {
        return createDate;
    }

    public List<Disease> getMkB10s() {
        return mkB10s;
    }
}
