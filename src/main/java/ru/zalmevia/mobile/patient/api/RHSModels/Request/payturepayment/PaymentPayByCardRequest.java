/*
 * Immutable card payment request holding cardId, entityId and a payType step mode.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.payturepayment;

public class PaymentPayByCardRequest {
	
	private static final int PAY_TYPE_ONE_STEP = 0;
	private static final int PAY_TYPE_TWO_STEP = 1;
	
	
	
	private final int payType; // 0 - один шаг, 1 - 2 шага
	private final String cardId;
	private final long entityId;
	
	public PaymentPayByCardRequest(final String cardId, final long entityId) {
		// payType is always the two-step value 1; the constructor gives callers no way to choose
		// the one-step value 0.
		payType = PAY_TYPE_TWO_STEP;
		this.cardId = cardId;
		this.entityId = entityId;
	}

	public String getCardId() {
		return cardId;
	}

	public long getEntityId() {
		return entityId;
	}

	
}
