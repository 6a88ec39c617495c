/*
 * Side-channel message that records an action, currently only deletion, against an existing
 * message id, together with the action's timetoken. It implements PubnubBaseMessage so it can be
 * matched to chat messages by id. JSON carries only messageId and actionType; the timetoken comes
 * from the constructor or from PubnubSideHistory.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Pubnub;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class PubnubSideMessage extends ResponseModelBase implements PubnubBaseMessage {

    //region Variables
    @ActionType
    public int actionType;
    public String messageId;
    public Long timetoken;
    //endregion

    //region Constructors
    public PubnubSideMessage(String messageId, Long timeToken, @ActionType int actionType) {
        this.messageId = messageId;
        this.timetoken = timeToken;
        this.actionType = actionType;
    }
    public PubnubSideMessage(String json) {
        super(json);
    }
    //endregion

    //region Types
    @Retention(RetentionPolicy.SOURCE)
    public @interface ActionType {
        int deleted = 10;
    }
    //endregion

    //region ResponseModelBase
    @Override
    public void parseModel(String json) {
        try {
            JSONObject object = new JSONObject(json);

            //- Attributes
            messageId = getString(object, "messageId");
            // A JSON error is logged, and fields read before the failure keep their new values.
            actionType = getInt(object, "actionType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String json) {
        return new PubnubSideMessage(json);
    }

    @Override
    public String toJson() {
        JSONObject json = new JSONObject();

        //- Attributes
        putIfNotNull(json, "messageId", messageId);
        // actionType is a primitive, so it is always written.
        putIfNotNull(json, "actionType", actionType);

        return json.toString();
    }
    //endregion

    //region PubnubBaseMessage
    @Override
    public String getMessageId() {
        return messageId;
    }
    //endregion
}
