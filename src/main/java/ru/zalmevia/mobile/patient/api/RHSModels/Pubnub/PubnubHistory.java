/*
 * Holds one page of chat history as a list of PSPubnubMessage, plus the start and end tokens kept
 * by PubnubHistoryBase. It can be built from a PubNub PNHistoryResult, or parsed from a JSON array
 * whose first element is the message list. toJson writes only that list, wrapped in an outer
 * array.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Pubnub;

import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PubnubHistory extends PubnubHistoryBase {

    //region Variables
    public ArrayList<PSPubnubMessage> messages;
    //endregion

    //region Constructors
    public PubnubHistory() {
        messages = new ArrayList<>();
    }

    public PubnubHistory(PNHistoryResult historyResult) {
        super(historyResult);
        messages = new ArrayList<>();
        for (PNHistoryItemResult message : historyResult.getMessages()) {
            // Each entry is parsed from its JSON text, but PubnubMessage.parseModel never reads a
            // timetoken, so the token is copied from the history item on the next line.
            PSPubnubMessage pubnubMessage = new PSPubnubMessage(message.getEntry().toString());
            pubnubMessage.timetoken = message.getTimetoken();
            messages.add(pubnubMessage);
        }
    }

    public PubnubHistory(String json) {
        super(json);
        // The field has no initializer, so a list assigned while super(json) runs is kept;
        // otherwise the history starts empty.
        if (messages == null)
            messages = new ArrayList<>();
    }
    //endregion

    //region ResponseModelBase
    @Override
    public void parseModel(String json) {
        super.parseModel(json);
        try {
            JSONArray array = new JSONArray(json);
            // If element 0 is missing, a JSONException is caught and logged; if it is not an
            // array, the cast failure is caught by the general handler. Either way the previous
            // list is left as it was.
            messages = getArrayList((JSONArray) array.get(0), PSPubnubMessage.class);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String json) {
        return new PubnubHistory(json);
    }

    @Override
    public String toJson() {
        JSONArray json = new JSONArray();

        json.put(parseMessages());

        return json.toString();
    }
    //endregion

    //region Private Methods
    private JSONArray parseMessages() {
        JSONArray json = new JSONArray();

        for (PSPubnubMessage message : messages)
            json.put(message.toJson());
        return json;
    }
    //endregion
}
