/*
 * Parses a chat payload and writes it back under the same keys, so toJson output has the shape
 * parseModel expects. The payload holds publish and subscribe keys, a chat id, channels, an auth
 * token, read and write flags, a user id and a creation date. It also holds two nested lists,
 * ArchivedChats and HistoryChats, whose elements are parsed by those model classes.
 * ConsultationReport holds one of these under its Chat key.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Chat;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class ChatInfo extends ResponseModelBase {
    public String PublishKey;
    public String SubscribeKey;
    public long ChatId;
    public String Channel;
    public String SideChannel;
    public String AuthToken;
    public boolean IsRead;
    public boolean IsWrite;
    /**
     * The field has the same name as its element type; in ArchivedChats.class below, class literal
     * syntax makes the name refer to the type, not to this field.
     */
    public ArrayList<ArchivedChats> ArchivedChats;
    public long UserId;
    public String CreateDate;
    public ArrayList<HistoryChats> HistoryChats;

    public ChatInfo() {
    }

    public ChatInfo(String json) {
        super(json);
    }

    @Override
    public void parseModel(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            PublishKey = getString(obj, "PublishKey");
            SubscribeKey = getString(obj, "SubscribeKey");
            ChatId = getLong(obj, "ChatId");
            Channel = getString(obj, "Channel");
            SideChannel = getString(obj, "SideChannel");
            AuthToken = getString(obj, "AuthToken");
            IsRead = getBoolean(obj, "IsRead");
            IsWrite = getBoolean(obj, "IsWrite");
            UserId = getLong(obj, "UserId");
            CreateDate = getString(obj, "CreateDate");
            // The lists are read after every scalar field, so a failure while reading them still
            // leaves the scalars set.
            ArchivedChats = getArrayList(obj, "ArchivedChats", ArchivedChats.class);
            HistoryChats = getArrayList(obj, "HistoryChats", HistoryChats.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String json) {
        return new ChatInfo(json);
    }

    @Override
    public String toJson() {
        JSONObject obj = new JSONObject();
        putIfNotNull(obj, "PublishKey", PublishKey);
        putIfNotNull(obj, "SubscribeKey", SubscribeKey);
        putIfNotNull(obj, "ChatId", ChatId);
        putIfNotNull(obj, "Channel", Channel);
        putIfNotNull(obj, "SideChannel", SideChannel);
        putIfNotNull(obj, "AuthToken", AuthToken);
        putIfNotNull(obj, "IsRead", IsRead);
        putIfNotNull(obj, "IsWrite", IsWrite);
        // Write order differs from read order here, which is harmless: parseModel looks each value
        // up by key, not by position.
        putIfNotNull(obj, "ArchivedChats", ArchivedChats);
        putIfNotNull(obj, "UserId", UserId);
        putIfNotNull(obj, "CreateDate", CreateDate);
        putIfNotNull(obj, "HistoryChats", HistoryChats);
        return obj.toString();
    }
}
