/*
 * Groups combo info, allowed payment types and per-type price history into one holder. The lists
 * are kept and returned as the very references passed in, so changes the caller makes to them show
 * through the getters.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment;

import java.util.List;

public class PaymentPromoCodeResponse
{
	private final PaymentComboInfo comboInfo;
	private final List<PaymentType> allowedPaymentTypes;
	private final List<PriceHistoryItem> priceHistory;

	public PaymentPromoCodeResponse(final PaymentComboInfo comboInfo, final List<PaymentType> allowedPaymentTypes, final List<PriceHistoryItem> priceHistory)
	{
		this.comboInfo = comboInfo;
		this.allowedPaymentTypes = allowedPaymentTypes;
		this.priceHistory = priceHistory;
	}

	public PaymentComboInfo getComboInfo()
	{
		return comboInfo;
	}

	public List<PaymentType> getAllowedPaymentTypes()
	{
		return allowedPaymentTypes;
	}

	public List<PriceHistoryItem> getPriceHistory()
	{
		return priceHistory;
	}
}
