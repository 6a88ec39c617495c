/*
 * Carries the id of a newly created consultation request as a single immutable long.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation;

public class CreateConsultationResponse {
    public final long requestId;

    public CreateConsultationResponse(long requestId) {
        this.requestId = requestId;
    }
}
