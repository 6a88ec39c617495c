/*
 * Holds one page of side-channel history as a list of PubnubSideMessage, plus the start and end
 * tokens kept by PubnubHistoryBase. It mirrors PubnubHistory: it can be built from a
 * PNHistoryResult, or from JSON whose first array element is the message list. toJson writes only
 * that list, wrapped in an outer array.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Pubnub;

import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PubnubSideHistory extends PubnubHistoryBase {

    //region Variables
    public ArrayList<PubnubSideMessage> messages;
    //endregion

    //region Constructors
    public PubnubSideHistory() {
        messages = new ArrayList<>();
    }

    public PubnubSideHistory(PNHistoryResult historyResult) {
        super(historyResult);
        messages = new ArrayList<>();
        for (PNHistoryItemResult message : historyResult.getMessages()) {
            // parseModel in PubnubSideMessage does not read a timetoken, so the next line copies
            // it from the history item.
            PubnubSideMessage pubnubMessage = new PubnubSideMessage(message.getEntry().toString());
            pubnubMessage.timetoken = message.getTimetoken();
            messages.add(pubnubMessage);
        }
    }

    public PubnubSideHistory(String json) {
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
        try {
            JSONArray array = new JSONArray(json);
            // A missing element 0 raises JSONException, and a non-array element fails the cast and
            // is caught below; in both cases the old list stays.
            messages = getArrayList((JSONArray) array.get(0), PubnubSideMessage.class);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String json) {
        return new PubnubSideHistory(json);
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

        for (PubnubSideMessage message : messages)
            json.put(message.toJson());
        return json;
    }
    //endregion
}
