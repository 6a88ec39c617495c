/*
 * Carries the start and end timetokens of a history page, read from elements 1 and 2 of a JSON
 * array or copied from a PubNub history result. Subclasses keep their messages in element 0 of the
 * same array.
 */
package ru.zalmevia.mobile.webrtc.models.Pubnub;

import com.pubnub.api.models.consumer.history.PNHistoryResult;

import org.json.JSONArray;
import org.json.JSONException;

import ru.zalmevia.mobile.webrtc.models.ResponseModelBase;

public class PubnubHistoryBase extends ResponseModelBase {

    public Long startTimeToken;

    public Long endTimeToken;

    @Override
    public void parseModel(String model) {
        try {
            JSONArray json = new JSONArray(model);

            try {
                // An element that is not a Long, such as a value held as Integer or a string, sets
                // the token to 0. An index out of range throws JSONException to the outer handler,
                // which also skips the end token.
                this.startTimeToken = (Long) json.get(1);
            } catch (ClassCastException ex) {
                this.startTimeToken = 0L;
            }
            try {
                this.endTimeToken = (Long) json.get(2);
            } catch (ClassCastException ex) {
                this.endTimeToken = 0L;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Object createModel(String model) {
        return new PubnubHistoryBase(model);
    }

    @Override
    public String toJson() {
        JSONArray array = new JSONArray();

        // The empty placeholder keeps the tokens at indexes 1 and 2, where the parser reads them.
        array.put(new JSONArray());

        array.put(startTimeToken);

        array.put(endTimeToken);

        return array.toString();
    }

    public PubnubHistoryBase(String model) {
        super(model);
    }

    public PubnubHistoryBase(PNHistoryResult result) {
        this.startTimeToken = result.getStartTimetoken();
        this.endTimeToken = result.getEndTimetoken();
    }

    public PubnubHistoryBase() {

    }
}
