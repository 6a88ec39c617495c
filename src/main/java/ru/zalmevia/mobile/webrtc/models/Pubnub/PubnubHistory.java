/*
 * Holds one page of chat history as a list of PSPubnubMessage plus the base class's start and end
 * timetokens. It is built either from a JSON array whose element 0 is the message array and whose
 * elements 1 and 2 are the tokens, or from a PubNub history result, whose items carry their
 * timetokens separately.
 */
package ru.zalmevia.mobile.webrtc.models.Pubnub;

import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PubnubHistory extends PubnubHistoryBase {

    public ArrayList<PSPubnubMessage> messages;

    @Override
    public void parseModel(String model) {
        // The base parse reads the two tokens first; message parsing then handles element 0 on its
        // own.
        super.parseModel(model);
        try {
            JSONArray array = new JSONArray(model);
            // A non-array element 0 raises ClassCastException, which the general handler below
            // prints, leaving messages unchanged.
            messages = super.getArrayList((JSONArray) array.get(0), PSPubnubMessage.class);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Object createModel(String model) {
        return new PubnubHistory(model);
    }

    /**
     * Writes only element 0, the messages; the tokens are left out.
     */
    @Override
    public String toJson() {
        JSONArray json = new JSONArray();
        json.put(parseMessages());
        return json.toString();
    }

    private JSONArray parseMessages() {
        JSONArray arrayMessages = new JSONArray();
        for (PSPubnubMessage message : messages) {
            // Each message goes in as its toJson string, not a nested object, and its extra
            // PSPubnubMessage fields and timetoken are not included.
            arrayMessages.put(message.toJson());
        }
        return arrayMessages;
    }

    public PubnubHistory(String model) {
        super(model);
        // messages has no initializer, so a list assigned while the superclass constructor ran is
        // kept; otherwise an empty list is supplied.
        if (messages == null)
            messages = new ArrayList<>();
    }

    public PubnubHistory(PNHistoryResult result) {
        super(result);
        messages = new ArrayList<>();
        for (PNHistoryItemResult item : result.getMessages()) {
            PSPubnubMessage pubnubMessage = new PSPubnubMessage(item.getEntry().toString());
            // The entry JSON carries no timetoken, so it is copied from the history item.
            pubnubMessage.timetoken = item.getTimetoken();
            messages.add(pubnubMessage);
        }
    }

    public PubnubHistory() {
        messages = new ArrayList<>();
    }
}
