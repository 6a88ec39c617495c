/*
 * Maps one JSON object onto public fields and serializes them back under the same keys. The object
 * holds two channel names, two tokens, two user ids, a creation date string and a nested PersonFio
 * name. parseModel fills the fields from text, toJson rebuilds the object, and createModel makes a
 * new instance from other text. ChatInfo reads a list of these under its ArchivedChats key.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Chat;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.PersonFio;

public class ArchivedChats extends ResponseModelBase {
    public String Channel;
    public String SideChannel;
    public String AuthToken;
    public long UserId;
    public String CompanionToken;
    public long CompanionUserId;
    public String CreateDate;
    public PersonFio CompanionName;

    /**
     * This is the only constructor, so unlike CallInfo an instance can't be made empty and filled
     * by hand; every instance starts from JSON text.
     */
    public ArchivedChats(String json) {
        super(json);
    }

    @Override
    public void parseModel(String json) {
        // If a JSONException is thrown partway, the fields assigned before it keep their new
        // values and the later ones keep whatever they held before.
        try {
            JSONObject obj = new JSONObject(json);

            Channel = getString(obj, "Channel");
            SideChannel = getString(obj, "SideChannel");
            AuthToken = getString(obj, "AuthToken");
            UserId = getLong(obj, "UserId");
            CompanionToken = getString(obj, "CompanionToken");
            CompanionUserId = getLong(obj, "CompanionUserId");
            CreateDate = getString(obj, "CreateDate");
            // The name goes through getObject with the PersonFio type, as in HistoryChats, so a
            // change to PersonFio's JSON shape affects this field too.
            CompanionName = getObject(obj, "CompanionName", PersonFio.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String json) {
        return new ArchivedChats(json);
    }

    @Override
    public String toJson() {
        JSONObject obj = new JSONObject();
        putIfNotNull(obj, "Channel", Channel);
        putIfNotNull(obj, "SideChannel", SideChannel);
        putIfNotNull(obj, "AuthToken", AuthToken);
        putIfNotNull(obj, "UserId", UserId);
        putIfNotNull(obj, "CompanionToken", CompanionToken);
        putIfNotNull(obj, "CompanionUserId", CompanionUserId);
        putIfNotNull(obj, "CreateDate", CreateDate);
        putIfNotNull(obj, "CompanionName", CompanionName);
        return obj.toString();
    }
}
