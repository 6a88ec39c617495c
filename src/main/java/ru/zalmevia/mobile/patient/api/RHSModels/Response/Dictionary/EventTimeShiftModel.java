/*
 * A dictionary entry with an integer TimeShift added to the Id, Title and Language it inherits.
 * Parsing and toJson both run the DictionaryModel step first and then handle TimeShift.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTimeShiftModel extends DictionaryModel {
    public int TimeShift;

    public EventTimeShiftModel() {

    }
    public EventTimeShiftModel(String fromJson) {
        super(fromJson);
    }

    @Override
    public void parseModel(String fromJson) {
        // The base catches its own JSONException. If the base fails, this method still tries to
        // read TimeShift from the same string.
        super.parseModel(fromJson);
        try {
            JSONObject j = new JSONObject(fromJson);

            TimeShift = getInt(j, "TimeShift");

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String fromJson) {
        return new EventTimeShiftModel(fromJson);
    }


    @Override
    public String toJson() {
        try {
            // The TimeShift key is added to a JSONObject rebuilt from the base JSON text, so the
            // result holds the base keys plus this one.
            JSONObject j = new JSONObject(super.toJson());

            putIfNotNull(j, "TimeShift", this.TimeShift);

            return j.toString();
        } catch (Exception e)
        {
            return "";
        }
    }
}
