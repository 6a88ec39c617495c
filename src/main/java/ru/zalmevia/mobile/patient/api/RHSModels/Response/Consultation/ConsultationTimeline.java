/*
 * Models one timeline entry of a consultation: an event type id, a description and a date.
 * parseModel reads the three keys from a JSON string, toJson writes them back under the same
 * names, and createModel returns a new parsed instance.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class ConsultationTimeline extends ResponseModelBase {

    public long EventTypeId;
    public String Description;
    public String Date;

    public ConsultationTimeline() {
    }

    public ConsultationTimeline(String json) {
        super(json);
    }

    @Override
    public void parseModel(String json) {
        // If the string is not valid JSON, or a helper throws, the trace is printed and fields not
        // yet reached keep their old values. On an instance made with the no-argument constructor,
        // EventTypeId then stays 0.
        try {
            JSONObject root = new JSONObject(json);
            EventTypeId = getLong(root, "EventTypeId");
            Description = getString(root, "Description");
            Date = getString(root, "Date");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String json) {
        return new ConsultationTimeline(json);
    }

    @Override
    public String toJson() {
        JSONObject root = new JSONObject();
        // EventTypeId is boxed here and so is always written; Description and Date are strings and
        // may be null.
        putIfNotNull(root, "EventTypeId", EventTypeId);
        putIfNotNull(root, "Description", Description);
        putIfNotNull(root, "Date", Date);

        return root.toString();
    }
}
