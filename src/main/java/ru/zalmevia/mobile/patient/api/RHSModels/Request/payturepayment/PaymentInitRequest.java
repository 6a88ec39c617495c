/*
 * Immutable holder for one nullable consultationId, set once by the constructor and read through
 * its getter.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.payturepayment;

public class PaymentInitRequest {
	
	private final Long consultationId;
	
	public PaymentInitRequest(final Long consultationId) {
		this.consultationId = consultationId;
	}

	public Long getConsultationId() {
		return consultationId;
	}
	
}
