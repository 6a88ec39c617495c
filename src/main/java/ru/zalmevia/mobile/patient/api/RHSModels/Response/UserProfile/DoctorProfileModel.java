/*
 * Maps a doctor profile's ids, specialization, qualification, experience and deleted flag to and
 * from a JSON object, using literal keys shared by parseModel and toJson.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class DoctorProfileModel extends ResponseModelBase
{
	public long Id;
	public long UserId;
	public String Specialization;
	public String Qualification;
	public String Experience;
	/**
	 * IsDeleted is a boxed Boolean that can be null, unlike the boolean of the same name in
	 * DoctorProfileHistory.
	 */
	public Boolean IsDeleted;

	public DoctorProfileModel()
	{
	}

	public DoctorProfileModel(final String rawJson)
	{
		super(rawJson);
	}

	@Override
	public void parseModel(final String rawJson)
	{
		try
		{
			final JSONObject json = new JSONObject(rawJson);

			Id = getLong(json, "Id");
			UserId = getLong(json, "UserId");
			Specialization = getString(json, "Specialization");
			Qualification = getString(json, "Qualification");
			Experience = getString(json, "Experience");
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
		return new DoctorProfileModel(input);
	}

	@Override
	public String toJson()
	{
		JSONObject result = new JSONObject();

		// Id and UserId are boxed from primitive longs, so they are never null here and are 0 when
		// never parsed.
		putIfNotNull(result, "Id", Id);
		putIfNotNull(result, "UserId", UserId);
		putIfNotNull(result, "Specialization", Specialization);
		putIfNotNull(result, "Qualification", Qualification);
		putIfNotNull(result, "Experience", Experience);
		putIfNotNull(result, "IsDeleted", IsDeleted);

		return result.toString();
	}
}
