/*
 * Immutable holder for one doctorSpecializationId, fixed at construction; null is accepted and
 * stored unchanged.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.doctorprofile;

public class DoctorProfileFavoriteRequest {
	
	private final Long doctorSpecializationId;
	
	public DoctorProfileFavoriteRequest(final Long doctorSpecializationId) {
		this.doctorSpecializationId = doctorSpecializationId;
	}

	public Long getDoctorSpecializationId() {
		return doctorSpecializationId;
	}
	
}
