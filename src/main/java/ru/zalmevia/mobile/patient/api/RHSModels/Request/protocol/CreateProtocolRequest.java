/*
 * Immutable request holding a consultationId, recommendation, anamnesis, notes, a dutyDoctorFio
 * string and a list of mkbCodes, all set once by the constructor and read through getters.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.protocol;

import java.util.List;

public class CreateProtocolRequest {
	
	private final Long consultationId;
	private final String recommendation;
	private final String anamnesis;
	private final String notes;
	private final String dutyDoctorFio;
	private final List<String> mkbCodes;
	
	public CreateProtocolRequest(final Long consultationId, final String recommendation,
			 final String anamnesis, final String notes, final String dutyDoctorFio, final List<String> mkbCodes) {
		this.consultationId = consultationId;
		this.recommendation = recommendation;
		this.anamnesis = anamnesis;
		this.notes = notes;
		this.dutyDoctorFio = dutyDoctorFio;
		// The mkbCodes list is kept by reference, not copied, so later changes by the caller show
		// through getMkbCodes; a null list is stored as null.
		this.mkbCodes = mkbCodes;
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

	public List<String> getMkbCodes() {
		return mkbCodes;
	}
	
}
