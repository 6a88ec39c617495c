/*
 * Models one timepoint of an event, with its id, owning event id and time text, read from and
 * written to JSON.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Event;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class EventTimepoint extends ResponseModelBase {
	public int Id;
	public int EventId;
	public String Timepoint;

	public EventTimepoint() {
	}

	public EventTimepoint(String modelJson) {
		super(modelJson);
	}

	@Override
	public void parseModel(String modelJson)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(modelJson);
			// Uses the org.json getters directly, which throw when a key is missing or has the
			// wrong type; for example, a missing Id skips EventId and Timepoint too.
			Id = jsonObject.getInt("Id");
			EventId = jsonObject.getInt("EventId");
			Timepoint = jsonObject.getString("Timepoint");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Object createModel(String modelJson) {
		return new EventTimepoint(modelJson);
	}

	@Override
	public String toJson()
	{
		JSONObject jsonObject = new JSONObject();
		putIfNotNull(jsonObject, "Id", Integer.valueOf(Id));
		putIfNotNull(jsonObject, "EventId", Integer.valueOf(EventId));
		putIfNotNull(jsonObject, "Timepoint", Timepoint);
		return jsonObject.toString();
	}
}
