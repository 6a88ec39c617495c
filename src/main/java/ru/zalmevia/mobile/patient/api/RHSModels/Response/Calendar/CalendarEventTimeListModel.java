/*
 * Holds a list of event dates as strings from the Dates array, plus the list of upcoming events
 * from NextEvents. parseModel fills both lists. toJson rebuilds a Dates array from the strings and
 * writes both keys back.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Calendar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class CalendarEventTimeListModel  extends ResponseModelBase {
    public ArrayList<String> eventTimeList;
    public ArrayList<CalendarEventModel> NextEvents;

    public CalendarEventTimeListModel(String model) {
        super(model);
    }

    public CalendarEventTimeListModel() {
    }

    @Override
    public void parseModel(String model) {
        try {
            // The list is created only when absent, so calling parseModel again appends the new
            // dates after the old ones instead of replacing them.
            if (eventTimeList == null) {
                eventTimeList = new ArrayList<>();
            }
            JSONObject data = new JSONObject(model);
            // getJSONArray throws when Dates is missing or not an array. That skips the loop and
            // leaves NextEvents unread.
            JSONArray jsonArray = data.getJSONArray("Dates");
            for (int i = 0; i < jsonArray.length(); i++) {
                String eventtime = jsonArray.getString(i);
                eventTimeList.add(eventtime);

            }
            NextEvents = getArrayList(data, "NextEvents", CalendarEventModel.class);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String model) {
        return new CalendarEventTimeListModel(model);
    }

    @Override
    public String toJson() {
        JSONObject data = new JSONObject();
        JSONArray array = new JSONArray();
        // Copies each stored string into a new JSONArray in order. eventTimeList must be non-null
        // when toJson runs.
        for (int i = 0; i < eventTimeList.size(); i++) {
            array.put(eventTimeList.get(i));
        }
        putIfNotNull(data, "Dates", array);
        putIfNotNull(data, "NextEvents", NextEvents);
        return data.toString();
    }
}
