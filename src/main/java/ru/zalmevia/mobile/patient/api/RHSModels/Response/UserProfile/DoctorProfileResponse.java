/*
 * Maps a doctor profile, given as an id, a specialization id, a qualification id and an experience
 * string, to and from a JSON object.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class DoctorProfileResponse extends ResponseModelBase
{
	public long Id;
	/**
	 * The three ids are primitive longs that stay 0 until parseModel assigns them.
	 */
	public long SpecializationId;
	public long QualificationId;
	public String Experience;

	public DoctorProfileResponse()
	{
	}

	public DoctorProfileResponse(final String rawJson)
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
			SpecializationId = getLong(json, "SpecializationId");
			QualificationId = getLong(json, "QualificationId");
			Experience = getString(json, "Experience");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Object createModel(final String input)
	{
		return new DoctorProfileResponse(input);
	}

	@Override
	public String toJson()
	{
		// The ids are boxed from primitives before putIfNotNull, so they are never null here,
		// while Experience may be.
		final JSONObject result = new JSONObject();

		putIfNotNull(result, "Id", Id);
		putIfNotNull(result, "SpecializationId", SpecializationId);
		putIfNotNull(result, "QualificationId", QualificationId);
		putIfNotNull(result, "Experience", Experience);

		return result.toString();
	}
}
