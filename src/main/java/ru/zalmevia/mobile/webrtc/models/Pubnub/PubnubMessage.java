/*
 * Chat message model carrying an id, text, sender user id and numeric type, serialized to and from
 * a JSON object with the same four keys. The timetoken is never read or written as JSON; it is set
 * only through a constructor or assigned directly, as the history classes do. MessageType groups
 * the type codes, and getMessageId fulfils the shared id interface.
 */
package ru.zalmevia.mobile.webrtc.models.Pubnub;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.webrtc.models.ResponseModelBase;

public class PubnubMessage extends ResponseModelBase implements PubnubBaseMessage {

    public String messageId;
    public String text;
    public String userId;
    public int messageType;
    public Long timetoken;

    /**
     * Source retention drops the annotation from class files, but its int fields remain constants
     * usable as PubnubMessage.MessageType.user and so on; the codes step by 100, from 100 to 600.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageType {
        int user = 100; //Сообщение от пользователя
        int information = 200; //Информационное сообщение
        int call = 300; //Проигрывание звукового сообщения входящего вызова
        int missedCall = 400; //Проигрывание звукового сообщения пропущенного вызова
        int file = 500; //Сообщение файла
        int deleted = 600; //Сообщение удалено
    }


    @Override
    public void parseModel(String model) {
        try {
            // A JSONException stops parsing at the failing key, leaving later fields at their
            // defaults.
            JSONObject json = new JSONObject(model);

            this.messageId = super.getString(json, "messageId");

            this.text = super.getString(json, "text");

            this.userId = super.getString(json, "userId");

            // messageType is a primitive int, so a message whose parse fails before this line
            // keeps 0, which matches no MessageType code.
            this.messageType = super.getInt(json, "messageType");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String model) {
        return new PubnubMessage(model);
    }

    @Override
    public String toJson() {
        JSONObject json = new JSONObject();

        super.putIfNotNull(json, "messageId", this.messageId);

        super.putIfNotNull(json, "text", this.text);

        super.putIfNotNull(json, "userId", this.userId);

        // The boxed type is never null, so the key is always offered.
        super.putIfNotNull(json, "messageType", this.messageType);

        return json.toString();
    }

    public PubnubMessage(String model) {
        super(model);
    }

    public PubnubMessage(String text, String userId, int messageType) {
        // Each message created this way gets a fresh random UUID string as its id.
        this.messageId = UUID.randomUUID().toString();

        this.text = text;

        this.userId = userId;

        this.messageType = messageType;
    }

    public PubnubMessage(String messageId, String text, String userId, int messageType) {
        this.messageId = messageId;

        this.text = text;

        this.userId = userId;

        this.messageType = messageType;
    }

    public PubnubMessage(String messageId, String text, String userId, Long timetoken, int messageType) {
        this.messageId = messageId;

        this.text = text;

        this.userId = userId;

        this.timetoken = timetoken;

        this.messageType = messageType;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }
}
