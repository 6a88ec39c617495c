/*
 * Holds a contract party's last, first and middle names and birth date as strings, filled from one
 * JSON object by parseModel and turned back into JSON by toJson. Both directions take their key
 * names from the nested Keys constants, so renaming a key there changes reading and writing
 * together.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class ContractPersonInfo extends ResponseModelBase
{
	public String LastName;
	public String FirstName;
	public String MiddleName;
	public String BirthDate;

	public ContractPersonInfo(final String rawJson)
	{
		super(rawJson);
	}

	@Override
	public void parseModel(final String rawJson)
	{
		// If the JSONObject constructor or a getter throws, the trace is printed and any field not
		// yet assigned keeps its prior value.
		try
		{
			final JSONObject json = new JSONObject(rawJson);

			LastName = getString(json, Keys.LastName);
			FirstName = getString(json, Keys.FirstName);
			MiddleName = getString(json, Keys.MiddleName);
			BirthDate = getString(json, Keys.BirthDate);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Object createModel(final String input)
	{
		return new ContractPersonInfo(input);
	}

	@Override
	public String toJson()
	{
		JSONObject result = new JSONObject();

		putIfNotNull(result, Keys.LastName, LastName);
		putIfNotNull(result, Keys.FirstName, FirstName);
		putIfNotNull(result, Keys.MiddleName, MiddleName);
		putIfNotNull(result, Keys.BirthDate, BirthDate);

		return result.toString();
	}

	private @interface Keys
	{
		String LastName = "LastName";
		String FirstName = "FirstName";
		String MiddleName = "MiddleName";
		String BirthDate = "BirthDate";
	}
}
