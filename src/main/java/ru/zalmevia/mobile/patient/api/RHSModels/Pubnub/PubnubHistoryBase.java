/*
 * Base of both history models, holding the start and end tokens of a PubNub history page. The JSON
 * form is a three-element array: position 0 is left as JSON null for the message list that
 * subclasses read from there, and positions 1 and 2 hold the tokens. A PNHistoryResult can also
 * supply the tokens directly.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Pubnub;

import com.pubnub.api.models.consumer.history.PNHistoryResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class PubnubHistoryBase extends ResponseModelBase {

    //region Variables
    public Long startTimeToken;
    public Long endTimeToken;
    //endregion

    //region Constructors
    public PubnubHistoryBase() {
    }

    public PubnubHistoryBase(String json) {
        super(json);
    }

    public PubnubHistoryBase(PNHistoryResult historyResult) {
        startTimeToken = historyResult.getStartTimetoken();
        endTimeToken = historyResult.getEndTimetoken();
    }
    //endregion

    //region ResponseModelBase
    @Override
    public void parseModel(String json) {
        try {
            JSONArray array = new JSONArray(json);
            // Any entry not held as a Long, such as JSON null or a string, fails the cast and
            // becomes 0; a null token written by toJson therefore reads back as 0. A missing index
            // throws JSONException, which is logged and leaves both tokens unchanged.
            try {startTimeToken = ((Long) array.get(1));} catch (ClassCastException e) {startTimeToken = 0L;}
            try {endTimeToken = ((Long) array.get(2));} catch (ClassCastException e) {endTimeToken = 0L;}
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String json) {
        return new PubnubHistoryBase(json);
    }

    @Override
    public String toJson() {
        JSONArray json = new JSONArray();

        // Placeholder keeps the tokens at positions 1 and 2, where parseModel expects them.
        json.put(JSONObject.NULL);
        json.put(startTimeToken);
        json.put(endTimeToken);

        return json.toString();
    }
    //endregion
}
