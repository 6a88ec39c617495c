/*
 * Read-only holder for one consultation record with its doctor, owning patient and specialization
 * list. Fields are package-private with getters and no setters or constructor, so only code in
 * this package or reflection can fill them. Boxed types let every field stay null when a value is
 * absent.
 */
package ru.zalmevia.mobile.webrtc.models.Consultation;

import java.util.List;

public class ConsultationResponse {

    Long id;
    String subject;
    String body;
    String createDate;
    String takeOutDate;
    String slotDate;
    Integer status;
    Integer communicationMethod;
    Boolean isAudioRequest;
    Doctor doctor;
    Patient ownerPatient;
    List<Specialization> specializations;

    public Long getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getTakeOutDate() {
        return takeOutDate;
    }

    public String getSlotDate() {
        return slotDate;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getCommunicationMethod() {
        return communicationMethod;
    }

    /**
     * Returns the raw Boolean, which may be null, so callers must check before unboxing.
     */
    public Boolean getAudioRequest() {
        return isAudioRequest;
    }

    public Doctor getDoctor() {
        return doctor;
    }

    public Patient getOwnerPatient() {
        return ownerPatient;
    }

    public List<Specialization> getSpecializations() {
        return specializations;
    }
}
