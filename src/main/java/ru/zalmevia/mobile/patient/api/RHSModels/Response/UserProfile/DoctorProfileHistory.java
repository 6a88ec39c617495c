/*
 * Adds a specialization and a deleted flag to PatientProfileHistory, parsing and serializing them
 * after the parent handles its own fields.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorProfileHistory extends PatientProfileHistory
{
	public String Specialization;
	public boolean IsDeleted;

	public DoctorProfileHistory()
	{
	}

	public DoctorProfileHistory(final String rawJson)
	{
		super(rawJson);
	}

	@Override
	public void parseModel(final String rawJson)
	{
		// The parent's fields are read first; rawJson is then parsed a second time for the two
		// extra keys.
		super.parseModel(rawJson);

		try
		{
			final JSONObject json = new JSONObject(rawJson);

			Specialization = getString(json, "Specialization");
			IsDeleted = getBoolean(json, "IsDeleted");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Object createModel(final String input)
	{
		return new DoctorProfileHistory(input);
	}

	@Override
	public String toJson()
	{
		JSONObject result = new JSONObject();

		try
		{
			// Starts from the parent's JSON text; if that text cannot be parsed, the exception is
			// printed and the empty object created above is returned as {}.
			result = new JSONObject(super.toJson());

			putIfNotNull(result, "Specialization", Specialization);
			putIfNotNull(result, "IsDeleted", IsDeleted);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return result.toString();
	}
}
