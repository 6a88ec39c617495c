/*
 * Immutable holder for one cardId string, set once by the constructor.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.payturepayment;

public class PaymentCardRemoveRequest {
	
	private final String cardId;
	
	public PaymentCardRemoveRequest(final String cardId) {
		this.cardId = cardId;
	}

	public String getCardId() {
		return cardId;
	}
	
}
