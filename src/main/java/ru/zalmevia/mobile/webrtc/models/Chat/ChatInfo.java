/*
 * Maps the chat info JSON object to public fields and back, including two nested lists whose
 * elements are parsed as ArchivedChats and HistoryChats models. parseModel and toJson use the same
 * key for each field. createModel returns a new instance parsed from a string, and the no-argument
 * constructor leaves every field at its default (null, 0 or false).
 */
package ru.zalmevia.mobile.webrtc.models.Chat;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.webrtc.models.ResponseModelBase;

public class ChatInfo extends ResponseModelBase {
    public String PublishKey;

    public String SubscribeKey;

    public long ChatId;

    public String Channel;

    public String SideChannel;

    public String AuthToken;

    public boolean IsRead;

    public boolean IsWrite;

    public ArrayList<ArchivedChats> ArchivedChats;

    public long UserId;

    public String CreateDate;

    public ArrayList<HistoryChats> HistoryChats;


    @Override
    public Object createModel(String model) {
        return new ChatInfo(model);
    }

    public ChatInfo(String model) {
        super(model);
    }

    public ChatInfo() {}

    @Override
    public void parseModel(String model) {
        // Parsing stops at the first JSONException, so a bad value leaves every later field,
        // including both lists, unset.
        try {
            JSONObject json = new JSONObject(model);

            this.PublishKey = super.getString(json, "PublishKey");

            this.SubscribeKey = super.getString(json, "SubscribeKey");

            this.ChatId = super.getLong(json, "ChatId");

            this.Channel = super.getString(json, "Channel");

            this.SideChannel = super.getString(json, "SideChannel");

            this.AuthToken = super.getString(json, "AuthToken");

            this.IsRead = super.getBoolean(json, "IsRead");

            this.IsWrite = super.getBoolean(json, "IsWrite");

            this.UserId = super.getLong(json, "UserId");

            this.CreateDate = super.getString(json, "CreateDate");

            // The class literal names the ArchivedChats type, not this same-named list field,
            // because a class literal must name a type; the same holds for HistoryChats below.
            this.ArchivedChats = super.getArrayList(json, "ArchivedChats", ArchivedChats.class);

            this.HistoryChats = super.getArrayList(json, "HistoryChats", HistoryChats.class);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toJson() {
        JSONObject json = new JSONObject();

        super.putIfNotNull(json, "PublishKey", this.PublishKey);

        super.putIfNotNull(json, "SubscribeKey", this.SubscribeKey);

        // ChatId and UserId are primitive longs, so the boxed value is never null and the key is
        // always offered.
        super.putIfNotNull(json, "ChatId", this.ChatId);

        super.putIfNotNull(json, "Channel", this.Channel);

        super.putIfNotNull(json, "SideChannel", this.SideChannel);

        super.putIfNotNull(json, "AuthToken", this.AuthToken);

        // IsRead and IsWrite are primitives, so their boxed values are never null and these keys
        // are passed even when false.
        super.putIfNotNull(json, "IsRead", this.IsRead);

        super.putIfNotNull(json, "IsWrite", this.IsWrite);

        // Each list entry is a model with its own toJson; how the list itself is encoded is left
        // to the base class.
        super.putIfNotNull(json, "ArchivedChats", this.ArchivedChats);

        super.putIfNotNull(json, "UserId", this.UserId);

        super.putIfNotNull(json, "CreateDate", this.CreateDate);

        super.putIfNotNull(json, "HistoryChats", this.HistoryChats);

        return json.toString();
    }
}
