/*
 * Holds the payload attached to a calendar event: a name, a dosage text and the id of a reception
 * plan. These are read from and written to the lowercase keys name, dosage and receptionPlanId. A
 * calendar event parses this model from its Data object. Both methods use identical keys, so
 * toJson output can be parsed back.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class CalendarEventDataModel extends ResponseModelBase {
    public String name;
    public String dosage;
    public long receptionPlanId;
    public CalendarEventDataModel(String model) {
        super(model);
    }
    public CalendarEventDataModel() {
    }

    @Override
    public void parseModel(String model) {
        try {
            JSONObject data = new JSONObject(model);
            name = getString(data, "name");
            dosage = getString(data, "dosage");
            receptionPlanId = getLong(data, "receptionPlanId");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String model) {
        return new CalendarEventDataModel(model);
    }

    @Override
    public String toJson() {
        JSONObject data = new JSONObject();
        putIfNotNull(data, "name", name);
        putIfNotNull(data, "dosage", dosage);
        putIfNotNull(data, "receptionPlanId", receptionPlanId);
        return data.toString();
    }
}
