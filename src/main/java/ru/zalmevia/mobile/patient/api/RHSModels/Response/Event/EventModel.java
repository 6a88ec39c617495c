/*
 * Holds the fields shared by events and converts them to and from JSON. parseModel reads them by
 * key from one JSON object, keeps the timepoints as EventTimepoint objects and keeps Data as raw
 * text for a second parse. toJson writes the same keys back. The two subclasses here call
 * super.parseModel and super.toJson first and build on the result.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Event;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class EventModel extends ResponseModelBase {
	public int Id;
	public int UserId;
	public int EventType;
	public String EventDescription;
	public int EntityId;
	public String StartDate;
	public String EndDate;
	public int Interval;
	public int TimeShift;
	public List<EventTimepoint> EventTimepoints;
	/**
	 * Raw JSON text of the type-specific payload; it is protected so subclasses can parse it after
	 * the base parse has set it.
	 */
	protected String Data;

	public EventModel() {
	}

	public EventModel(String modelJson) {
		super(modelJson);
	}

	@Override
	public void parseModel(String modelJson)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(modelJson);
			Id = getInt(jsonObject, "Id");
			UserId = getInt(jsonObject, "UserId");
			EventType = getInt(jsonObject, "EventType");
			EventDescription = getString(jsonObject, "EventDescription");
			EntityId = getInt(jsonObject, "EntityId");
			StartDate = getString(jsonObject, "StartDate");
			Interval = getInt(jsonObject, "Interval");
			TimeShift = getInt(jsonObject, "TimeShift");
			EndDate = getString(jsonObject, "EndDate");
			EventTimepoints = getArrayList(jsonObject, "EventTimepoints", EventTimepoint.class);
			Data = getString(jsonObject, "Data");
		}
		catch (JSONException e)
		{
			// A JSONException stops parsing where it occurs: fields read before it keep their new
			// values, and the rest keep what they had.
			e.printStackTrace();
		}
	}

	@Override
	public Object createModel(String modelJson) {
		return new EventModel(modelJson);
	}

	@Override
	public String toJson()
	{
		JSONObject jsonObject = new JSONObject();
		putIfNotNull(jsonObject, "Id", Integer.valueOf(Id));
		putIfNotNull(jsonObject, "UserId", Integer.valueOf(UserId));
		putIfNotNull(jsonObject, "EventType", Integer.valueOf(EventType));
		putIfNotNull(jsonObject, "EventDescription", EventDescription);
		putIfNotNull(jsonObject, "EntityId", Integer.valueOf(EntityId));
		putIfNotNull(jsonObject, "StartDate", StartDate);
		putIfNotNull(jsonObject, "EndDate", EndDate);
		putIfNotNull(jsonObject, "Interval", Integer.valueOf(Interval));
		putIfNotNull(jsonObject, "TimeShift", Integer.valueOf(TimeShift));
		// Stays null when the list is null, so the loop condition stops before the list is
		// touched; an empty list gives an empty array.
		JSONArray jsonArray = EventTimepoints == null ? null : new JSONArray();
		for (int i=0; jsonArray != null && i<EventTimepoints.size(); i++) {
			jsonArray.put(EventTimepoints.get(i));
		}
		putIfNotNull(jsonObject, "EventTimepoints", jsonArray);
		putIfNotNull(jsonObject, "Data", Data);
		return jsonObject.toString();
	}
}
