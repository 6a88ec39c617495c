/*
 * Collects what a patient sees of a doctor: name parts, birthday, sex flag, avatar, online state,
 * description, closed request count, call settings, specializations and a month of slots.
 * parseModel reads flat values directly and hands the CallSettings, DoctorSpecializationsModel and
 * AvailableSlotsModelResponse items to getObject and getArrayList by class, and toJson writes each
 * field back.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class DoctorProfileForPatientResponse extends ResponseModelBase
{
	public String FirstName;
	public String MiddleName;
	public String LastName;
	public String Birthday;
	public Boolean Sex;
	public String AvatarUrl;
	public CallSettings CallSettings;
	public Boolean IsOnline;
	/**
	 * OnlineStatusId is a primitive long that defaults to 0, while IsOnline, Sex and
	 * ClosedRequestsCount are boxed and can be null.
	 */
	public long OnlineStatusId;
	public String About;
	public Integer ClosedRequestsCount;
	public ArrayList<DoctorSpecializationsModel> DoctorSpecializations;
	public List<AvailableSlotsModelResponse> Slots;

	public DoctorProfileForPatientResponse()
	{
	}

	public DoctorProfileForPatientResponse(final String rawJson)
	{
		super(rawJson);
	}

	@Override
	public void parseModel(final String rawJson)
	{
		try
		{
			final JSONObject json = new JSONObject(rawJson);

			FirstName = getString(json, "FirstName");
			MiddleName = getString(json, "MiddleName");
			LastName = getString(json, "LastName");
			Birthday = getString(json, "Birthday");
			// Sex is stored as a Boolean flag, not as a string code.
			Sex = getBoolean(json, "Sex");
			AvatarUrl = getString(json, "AvatarUrl");
			ClosedRequestsCount = getInt(json, "ClosedRequestsCount");
			IsOnline = getBoolean(json, "IsOnline");
			OnlineStatusId = getLong(json, "OnlineStatusId");
			About = getString(json, "About");
			CallSettings = getObject(json, "CallSettings", CallSettings.class);
			DoctorSpecializations = getArrayList(json, "DoctorSpecializations", DoctorSpecializationsModel.class);
			// Slots is read from the key SlotsForMonth, not Slots, and toJson writes it back under
			// that same key.
			Slots = getArrayList(json, "SlotsForMonth", AvailableSlotsModelResponse.class);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Object createModel(final String input)
	{
		return new DoctorProfileForPatientResponse(input);
	}

	@Override
	public String toJson()
	{
		JSONObject result = new JSONObject();

		putIfNotNull(result, "FirstName", FirstName);
		putIfNotNull(result, "MiddleName", MiddleName);
		putIfNotNull(result, "LastName", LastName);
		putIfNotNull(result, "Birthday", Birthday);
		putIfNotNull(result, "Sex", Sex);
		putIfNotNull(result, "AvatarUrl", AvatarUrl);
		putIfNotNull(result, "CallSettings", CallSettings);
		putIfNotNull(result, "IsOnline", IsOnline);
		// OnlineStatusId is boxed from a primitive here, so it is never null when passed.
		putIfNotNull(result, "OnlineStatusId", OnlineStatusId);
		putIfNotNull(result, "About", About);
		putIfNotNull(result, "ClosedRequestsCount", ClosedRequestsCount);
		putIfNotNull(result, "DoctorSpecializations", DoctorSpecializations);
		putIfNotNull(result, "SlotsForMonth", Slots);

		return result.toString();
	}
}
