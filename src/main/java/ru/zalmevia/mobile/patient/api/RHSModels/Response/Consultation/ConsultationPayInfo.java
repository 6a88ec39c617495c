/*
 * Holds a price as an int and a paid flag, read from and written to JSON under Price and IsPaid;
 * ConsultationReport nests one under PayInfo.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class ConsultationPayInfo extends ResponseModelBase {
    /**
     * Price is a primitive int, so it is limited to the int range and reads as 0 when never
     * assigned.
     */
    public int Price;
    public boolean IsPaid;

    public ConsultationPayInfo() {
    }

    public ConsultationPayInfo(String json) {
        super(json);
    }

    @Override
    public void parseModel(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // A JSONException leaves both fields at their prior values, which are 0 and false on
            // an instance from the no-arg constructor.
            Price = getInt(obj, "Price");
            IsPaid = getBoolean(obj, "IsPaid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String json) {
        return new ConsultationPayInfo(json);
    }

    @Override
    public String toJson() {
        JSONObject obj = new JSONObject();
        putIfNotNull(obj, "Price", Price);
        putIfNotNull(obj, "IsPaid", IsPaid);
        return obj.toString();
    }
}
