/*
 * Holds the doctor-side counters from a server JSON response: two integer counts and two unread
 * flags. The string constructor hands the JSON to the base class, and createModel uses that
 * constructor to build a fresh instance. parseModel fills the fields from a JSON string, and
 * toJson writes them back under the same key names.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Counters;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

// Количества Doctor групповое
public class CounterDoctorModel extends ResponseModelBase {

    public int MainMenuCount;
    public int MenuUnreadedRequestsCount;
    public boolean HasUnreadedRequests;
    public boolean HasUnreadedClosedRequests;

    public CounterDoctorModel() {

    }
    public CounterDoctorModel(String fromJson) {
        super(fromJson);
    }

    @Override
    public void parseModel(String fromJson) {
        // A string that is not valid JSON throws here before any field is set. If a later read
        // throws, the earlier fields stay assigned and the rest keep their previous values. In
        // both cases only a stack trace is printed.
        try {
            JSONObject j = new JSONObject(fromJson);
            this.MainMenuCount = getInt(j, "MainMenuCount");
            this.MenuUnreadedRequestsCount = getInt(j, "MenuUnreadedRequestsCount");
            this.HasUnreadedRequests = getBoolean(j, "HasUnreadedRequests");
            this.HasUnreadedClosedRequests = getBoolean(j, "HasUnreadedClosedRequests");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String fromJson) {
        return new CounterDoctorModel(fromJson);
    }

    @Override
    public String toJson() {
        // Any exception is swallowed and turned into an empty string, so callers never get partial
        // JSON but must handle "".
        try {
            JSONObject j = new JSONObject();

            putIfNotNull(j, "MainMenuCount", this.MainMenuCount);
            putIfNotNull(j, "MenuUnreadedRequestsCount", this.MenuUnreadedRequestsCount);
            putIfNotNull(j, "HasUnreadedRequests", this.HasUnreadedRequests);
            putIfNotNull(j, "HasUnreadedClosedRequests", this.HasUnreadedClosedRequests);

            return j.toString();
        } catch (Exception e)
        {
            return "";
        }
    }



}
