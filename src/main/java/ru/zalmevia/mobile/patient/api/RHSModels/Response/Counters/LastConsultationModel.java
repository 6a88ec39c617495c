/*
 * Holds the most recent consultation, with its date, type, subject and request id, taken from a
 * JSON response. parseModel reads these fields, toJson writes them back under the same keys, and
 * createModel builds a new instance through the string constructor.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Counters;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

// Последнее обращение
public class LastConsultationModel extends ResponseModelBase {

    public String Date;
    /**
     * Type and RequestId are boxed Longs, so they stay null on an instance made with the default
     * constructor.
     */
    public Long Type;
    public String Subject;
    public Long RequestId;

    public LastConsultationModel() {

    }

    public LastConsultationModel(String fromJson) {
        super(fromJson);
    }

    @Override
    public void parseModel(String fromJson) {
        try {
            JSONObject j = new JSONObject(fromJson);
            // Date and Subject are read with JSONObject.getString, which throws JSONException when
            // the key is absent. For example, a response without Date leaves Type, Subject and
            // RequestId unassigned.
            this.Date = j.getString("Date");
            this.Type = getLong(j, "Type");
            this.Subject = j.getString("Subject");
            this.RequestId = getLong(j, "RequestId");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String fromJson) {
        return new LastConsultationModel(fromJson);
    }

    @Override
    public String toJson() {
        try {
            JSONObject j = new JSONObject();

            putIfNotNull(j, "Date", this.Date);
            putIfNotNull(j, "Type", this.Type);
            putIfNotNull(j, "Subject", this.Subject);
            putIfNotNull(j, "RequestId", this.RequestId);

            return j.toString();
        } catch (Exception e)
        {
            return "";
        }
    }

}
