/*
 * Maps one JSON object to a phone number, contract id, balance and terms text, and back again
 * through toJson; both methods read their key names from the nested Keys constants.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class MidContract extends ResponseModelBase
{
	public String PhoneNumber;
	/**
	 * ContractId is a primitive long and ContractBalance a primitive int, so they default to 0
	 * rather than null and, once boxed for putIfNotNull, are never null.
	 */
	public long ContractId;
	public int ContractBalance;
	public String TermsOfAgreementText;

	public MidContract(final String rawJson)
	{
		super(rawJson);
	}

	@Override
	public void parseModel(final String rawJson)
	{
		try
		{
			final JSONObject json = new JSONObject(rawJson);

			PhoneNumber = getString(json, Keys.PhoneNumber);
			ContractId = getLong(json, Keys.ContractId);
			ContractBalance = getInt(json, Keys.ContractBalance);
			TermsOfAgreementText = getString(json, Keys.TermsOfAgreementText);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Object createModel(final String input)
	{
		return new MidContract(input);
	}

	@Override
	public String toJson()
	{
		JSONObject result = new JSONObject();

		putIfNotNull(result, Keys.PhoneNumber, PhoneNumber);
		putIfNotNull(result, Keys.ContractId, ContractId);
		putIfNotNull(result, Keys.ContractBalance, ContractBalance);
		putIfNotNull(result, Keys.TermsOfAgreementText, TermsOfAgreementText);

		return result.toString();
	}

	/**
	 * Annotation type used only as a holder of constant key strings; it is never applied as an
	 * annotation.
	 */
	private @interface Keys
	{
		String PhoneNumber = "PhoneNumber";
		String ContractId = "ContractId";
		String ContractBalance = "ContractBalance";
		String TermsOfAgreementText = "TermsOfAgreementText";
	}
}
