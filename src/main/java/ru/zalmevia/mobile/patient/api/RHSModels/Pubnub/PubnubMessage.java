/*
 * Chat message model carried over PubNub, holding id, text, sender id, type and timetoken. The
 * constructors build outgoing messages, and the JSON constructor rebuilds one from received text
 * through parseModel. parseModel and toJson handle the same four attributes, so the timetoken
 * never appears in the JSON and has to be supplied separately.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Pubnub;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class PubnubMessage extends ResponseModelBase implements PubnubBaseMessage {

    //region Variables
    @MessageType
    public int messageType;
    public String messageId;
    public String text;
    public Long timetoken;
    public String userId;
    //endregion

    //region Constructors
    public PubnubMessage(String message, String userId, @MessageType int messageType) {
        // A new random UUID gives each locally created message its own id without needing a
        // server.
        this.messageId = UUID.randomUUID().toString();
        this.text = message;
        this.userId = userId;
        this.messageType = messageType;
    }
    public PubnubMessage(String messageId, String message, String userId, @MessageType int messageType) {
        this.messageId = messageId;
        this.text = message;
        this.userId = userId;
        this.messageType = messageType;
    }
    public PubnubMessage(String messageId, String message, String userId, Long timeToken, @MessageType int messageType) {
        this.messageId = messageId;
        this.text = message;
        this.userId = userId;
        this.timetoken = timeToken;
        this.messageType = messageType;
    }
    public PubnubMessage(String json) {
        super(json);
    }
    //endregion

    //region Types
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageType {
        int user = 100;
        int information = 200;
        int call = 300;
        int file = 500;
        int missedCall = 400;
        int deleted = 600;
    }
    //endregion

    //region ResponseModelBase
    @Override
    public void parseModel(String json) {
        try {
            JSONObject object = new JSONObject(json);

            //- Attributes
            messageId = getString(object, "messageId");
            text = getString(object, "text");
            userId = getString(object, "userId");
            // No check that the value is one of the MessageType constants.
            messageType = getInt(object, "messageType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String json) {
        return new PubnubMessage(json);
    }

    @Override
    public String toJson() {
        JSONObject json = new JSONObject();

        //- Attributes
        putIfNotNull(json, "messageId", messageId);
        putIfNotNull(json, "text", text);
        putIfNotNull(json, "userId", userId);
        // messageType is a primitive, so it is never null and is always written.
        putIfNotNull(json, "messageType", messageType);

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
