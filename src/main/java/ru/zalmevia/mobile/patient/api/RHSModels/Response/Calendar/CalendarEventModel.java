/*
 * Describes one calendar entry: its identifiers, a header, a description, the event time as text,
 * an event type, a finished flag and a nested payload. parseModel reads each key from JSON, and
 * toJson writes the same keys back. eventType can be compared with TYPE_EVENT_MEDICINE or
 * TYPE_EVENT_APPOINTMENT to tell a medicine entry from an appointment.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class CalendarEventModel extends ResponseModelBase{
    public long id;
    public String entityId;
    public String header;
    public String description;
    /**
     * eventTime keeps the raw EventTime string. No date parsing is done in this class.
     */
    public String eventTime;
    public String eventType;
    public long eventId;
    public CalendarEventDataModel data;
    public final static String TYPE_EVENT_MEDICINE = "Medicine";
    public final static String TYPE_EVENT_APPOINTMENT = "Appointment";
    public boolean isEventFinished;

    public CalendarEventModel(String model) {
        super(model);
    }
    public CalendarEventModel() {
    }

    @Override
    public void parseModel(String model) {
        try {
            JSONObject data = new JSONObject(model);
            id = getLong(data, "Id");
            eventType = getString(data, "EventType");
            entityId = getString(data, "EntityId");
            header = getString(data, "Header");
            description = getString(data, "Description");
            eventTime = getString(data, "EventTime");
            // The local JSONObject named data hides the field of the same name, so this.data is
            // needed to store the parsed payload in the field.
            this.data = getObject(data, "Data", CalendarEventDataModel.class);
            eventId = getLong(data, "EventId");
            isEventFinished = getBoolean(data, "IsEventFinished");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String model) {
        return new CalendarEventModel(model);
    }

    @Override
    public String toJson() {
        JSONObject data = new JSONObject();
        putIfNotNull(data, "Id", id);
        putIfNotNull(data, "EntityId", entityId);
        putIfNotNull(data, "Header", header);
        putIfNotNull(data,"Description", description);
        putIfNotNull(data,"EventTime", eventTime);
        putIfNotNull(data,"EventType", eventType);
        putIfNotNull(data,"EventId", eventId);
        // Here too, this.data names the payload field, while plain data is the JSON object being
        // built.
        putIfNotNull(data,"Data", this.data);
        putIfNotNull(data,"IsEventFinished", isEventFinished);
        return data.toString();
    }
}
