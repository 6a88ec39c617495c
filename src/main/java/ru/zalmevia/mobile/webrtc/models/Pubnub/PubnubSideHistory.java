/*
 * Holds a page of side-channel history as a list of PubnubSideMessage, built from a JSON array
 * whose element 0 is the message array or from a PubNub history result. It keeps its start and end
 * tokens in the base class and mirrors the main history list in structure.
 */
package ru.zalmevia.mobile.webrtc.models.Pubnub;

import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PubnubSideHistory extends PubnubHistoryBase {

    public ArrayList<PubnubSideMessage> messages;

    @Override
    public void parseModel(String model) {
        // Unlike PubnubHistory, this does not call the base parse, so the start and end tokens are
        // not read from the string and stay as they were.
        try {
            JSONArray array = new JSONArray(model);
            // A non-array element 0 raises ClassCastException, which the general catch prints,
            // leaving messages unchanged.
            messages = super.getArrayList((JSONArray) array.get(0), PubnubSideMessage.class);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Object createModel(String model) {
        return new PubnubSideHistory(model);
    }

    @Override
    public String toJson() {
        JSONArray json = new JSONArray();
        // Only element 0 is written; the tokens are left out.
        json.put(parseMessages());
        return json.toString();
    }

    private JSONArray parseMessages() {
        JSONArray arrayMessages = new JSONArray();
        for (PubnubSideMessage message : messages) {
            // Each entry is the action's JSON text as a string value, without its timetoken.
            arrayMessages.put(message.toJson());
        }
        return arrayMessages;
    }

    public PubnubSideHistory(String model) {
        super(model);
        // With no field initializer, a list set while the superclass constructor ran stays;
        // otherwise an empty list replaces null.
        if (messages == null)
            messages = new ArrayList<>();
    }

    public PubnubSideHistory(PNHistoryResult result) {
        super(result);
        messages = new ArrayList<>();
        for (PNHistoryItemResult item : result.getMessages()) {
            PubnubSideMessage pubnubMessage = new PubnubSideMessage(item.getEntry().toString());
            // The timetoken is taken from the history item because the side message JSON has none.
            pubnubMessage.timetoken = item.getTimetoken();
            messages.add(pubnubMessage);
        }
    }

    public PubnubSideHistory() {
        messages = new ArrayList<>();
    }
}
