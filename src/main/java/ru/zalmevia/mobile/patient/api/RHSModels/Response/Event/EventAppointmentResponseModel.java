/*
 * Models an appointment event on top of the base event model. The base parse fills the shared
 * fields and the raw Data text, which is then parsed as a nested JSON object for the doctor and
 * specialization, and the first timepoint becomes Time. toJson adds these three fields as
 * top-level keys next to the base ones.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Event;

import org.json.JSONException;
import org.json.JSONObject;

public class EventAppointmentResponseModel extends EventModel {
	public String Doctor;
	public String Specialization;
	public EventTimepoint Time;

	public EventAppointmentResponseModel()
	{
	}

	public EventAppointmentResponseModel(String modelJson)
	{
		super(modelJson);
	}

	@Override
	public void parseModel(String modelJson)
	{
		super.parseModel(modelJson);
		try
		{
			// Runs after the base parse, which fills EventTimepoints; a null or empty list leaves
			// Time unset.
			if (EventTimepoints != null && !EventTimepoints.isEmpty())
				Time = EventTimepoints.get(0);
			// If Data is not valid JSON, the exception skips both reads, but Time has already been
			// set.
			JSONObject jsonObject = new JSONObject(Data);
			Doctor = getString(jsonObject, "doctor");
			Specialization = getString(jsonObject, "specialization");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Object createModel(String modelJson)
	{
		return new EventAppointmentResponseModel(modelJson);
	}

	@Override
	public String toJson()
	{
		try {
			JSONObject jsonObject = new JSONObject(super.toJson());
			putIfNotNull(jsonObject, "Doctor", Doctor);
			putIfNotNull(jsonObject, "Specialization", Specialization);
			putIfNotNull(jsonObject, "Time", Time);
			return jsonObject.toString();
		}
		catch (JSONException e) {
			return "";
		}
	}
}
