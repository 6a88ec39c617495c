/*
 * Wraps the list of calendar events held under the Events key, each parsed as a calendar event and
 * written back by toJson under the same key. If the JSON is malformed, the error is printed and
 * Events keeps its prior value.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Calendar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class CalendarEventListModel extends ResponseModelBase {
    public ArrayList<CalendarEventModel> Events;
    public CalendarEventListModel(String model) {
        super(model);
    }

    public CalendarEventListModel() {
    }

    @Override
    public void parseModel(String model) {
        try {
            JSONObject data = new JSONObject(model);
            Events = getArrayList(data, "Events", CalendarEventModel.class);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String model) {
        return new CalendarEventListModel(model);
    }

    @Override
    public String toJson() {
        JSONObject data = new JSONObject();
        putIfNotNull(data, "Events", Events);
        return data.toString();
    }
}
