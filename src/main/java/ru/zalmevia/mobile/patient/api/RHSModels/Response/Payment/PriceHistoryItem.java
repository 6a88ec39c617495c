/*
 * Pairs one payment type with the list of history items for it, stored by reference exactly as
 * passed to the constructor.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment;

import java.util.List;

public class PriceHistoryItem
{
	private final PaymentType paymentType;
	private final List<HistoryItem> history;

	public PriceHistoryItem(final PaymentType paymentType, final List<HistoryItem> history)
	{
		this.paymentType = paymentType;
		this.history = history;
	}

	public PaymentType getPaymentType()
	{
		return paymentType;
	}

	public List<HistoryItem> getHistory()
	{
		return history;
	}
}
