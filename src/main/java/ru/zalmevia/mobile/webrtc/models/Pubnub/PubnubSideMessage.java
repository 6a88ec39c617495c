/*
 * Side-channel action that refers to a chat message by id and carries an action code, with deleted
 * as the only code declared. Only messageId and actionType are read from and written to JSON. The
 * timetoken comes from the constructor or is set by the history that loaded the action.
 */
package ru.zalmevia.mobile.webrtc.models.Pubnub;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.webrtc.models.ResponseModelBase;

public class PubnubSideMessage extends ResponseModelBase implements PubnubBaseMessage {

    public String messageId;
    public Long timetoken;
    public int actionType;

    /**
     * Source-retained annotation that serves only as a holder for the action code constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ActionType {
        int deleted = 10; //Сообщение удалено
    }

    @Override
    public void parseModel(String model) {
        try {
            JSONObject json = new JSONObject(model);

            this.messageId = super.getString(json, "messageId");

            // actionType is a primitive int, so an action whose parse fails before this line stays
            // 0, not the deleted code 10.
            this.actionType = super.getInt(json, "actionType");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String model) {
        return new PubnubSideMessage(model);
    }

    @Override
    public String toJson() {
        JSONObject json = new JSONObject();

        super.putIfNotNull(json, "messageId", this.messageId);

        // The boxed value is never null, so the key is always offered.
        super.putIfNotNull(json, "actionType", this.actionType);

        return json.toString();
    }

    public PubnubSideMessage(String model) {
        super(model);
    }

    public PubnubSideMessage(String messageId, Long timetoken, int actionType) {
        this.messageId = messageId;

        this.timetoken = timetoken;

        this.actionType = actionType;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }
}
