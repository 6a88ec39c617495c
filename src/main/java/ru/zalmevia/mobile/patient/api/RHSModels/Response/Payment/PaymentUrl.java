/*
 * Wraps a single payment URL read from and written to the JSON key PaymentUrl.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class PaymentUrl extends ResponseModelBase
{
	public String Url;

	/**
	 * Leaves Url null; only the rawJson constructor passes data to the base class.
	 */
	public PaymentUrl()
	{
	}

	public PaymentUrl(final String rawJson)
	{
		super(rawJson);
	}

	@Override
	public void parseModel(final String rawJson)
	{
		try
		{
			final JSONObject json = new JSONObject(rawJson);

			// The JSON key is PaymentUrl, not Url; toJson repeats this literal, so both must
			// change together.
			Url = getString(json, "PaymentUrl");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Object createModel(final String input)
	{
		return new PaymentUrl(input);
	}

	@Override
	public String toJson()
	{
		JSONObject result = new JSONObject();

		putIfNotNull(result, "PaymentUrl", Url);

		return result.toString();
	}
}
