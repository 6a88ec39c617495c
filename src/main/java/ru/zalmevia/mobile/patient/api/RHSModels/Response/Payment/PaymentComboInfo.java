/*
 * Immutable id plus a boxed isFirst flag; isFirst() can return null, so unboxing its result needs
 * a null check.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment;

public class PaymentComboInfo
{
	private final String id;
	private final Boolean isFirst;

	public PaymentComboInfo(final String id, final Boolean isFirst)
	{
		this.id = id;
		this.isFirst = isFirst;
	}

	public String getId()
	{
		return id;
	}

	public Boolean isFirst()
	{
		return isFirst;
	}
}
