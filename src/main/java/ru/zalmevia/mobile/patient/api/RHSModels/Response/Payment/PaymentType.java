package ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment;

import com.google.gson.annotations.SerializedName;

/**
 * Payment option of a consultation. The server sends and receives the numeric value.
 */
public enum PaymentType
{
	@SerializedName("0")
	WITHOUT_OPTIONS(0),
	@SerializedName("1")
	COMBO(1),
	@SerializedName("2")
	DEPOSIT(2);

	private final int value;

	PaymentType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
