/*
 * Immutable pair of a text and a boxed Long price, which may be null, both fixed by the
 * constructor.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment;

public class HistoryItem
{
	private final String text;
	private final Long price;

	public HistoryItem(final String text, final Long price)
	{
		this.text = text;
		this.price = price;
	}

	public String getText()
	{
		return text;
	}

	public Long getPrice()
	{
		return price;
	}
}
