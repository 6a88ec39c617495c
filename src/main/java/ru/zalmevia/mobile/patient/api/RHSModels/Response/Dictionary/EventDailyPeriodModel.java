/*
 * A dictionary entry that carries an extra integer Count. Parsing and serialising layer on
 * DictionaryModel: the base handles Id, Title and Language, and this class adds Count.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDailyPeriodModel extends DictionaryModel {
    public int Count;

    public EventDailyPeriodModel() {

    }
    public EventDailyPeriodModel(String fromJson) {
        super(fromJson);
    }

    @Override
    public void parseModel(String fromJson) {
        super.parseModel(fromJson);
        try {
            // With {"Id":3,"Title":"x","Language":"en","Count":2}, the base sets Id 3, Title "x"
            // and Language "en". This step then sets Count to 2.
            JSONObject j = new JSONObject(fromJson);

            Count = getInt(j, "Count");

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String fromJson) {
        return new EventDailyPeriodModel(fromJson);
    }


    @Override
    public String toJson() {
        try {
            // The base output text is parsed back and extended. An empty base result makes this
            // throw and return "".
            JSONObject j = new JSONObject(super.toJson());

            putIfNotNull(j, "Count", this.Count);

            return j.toString();
        } catch (Exception e)
        {
            return "";
        }
    }
}
