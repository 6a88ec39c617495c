/*
 * Maps one archived-chat JSON object onto public fields and back. parseModel reads each key named
 * after its field, toJson writes the same keys in the same order, and createModel parses a fresh
 * instance from a string. The companion name is a nested PersonFio read through the base class's
 * object reader.
 */
package ru.zalmevia.mobile.webrtc.models.Chat;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.webrtc.models.ResponseModelBase;
import ru.zalmevia.mobile.webrtc.models.UserProfile.PersonFio;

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
     * Builds a new instance from the given string through the string constructor instead of
     * refilling this one.
     */
    @Override
    public Object createModel(String model) {
        return new ArchivedChats(model);
    }

    public ArchivedChats(String model) {
        super(model);
    }

    @Override
    public void parseModel(String model) {
        // A JSONException at any step, including invalid JSON in the constructor below, stops
        // parsing there and leaves the later fields at their defaults.
        try {
            JSONObject json = new JSONObject(model);

            this.Channel = super.getString(json, "Channel");

            this.SideChannel = super.getString(json, "SideChannel");

            this.AuthToken = super.getString(json, "AuthToken");

            this.UserId = super.getLong(json, "UserId");

            this.CompanionToken = super.getString(json, "CompanionToken");

            this.CompanionUserId = super.getLong(json, "CompanionUserId");

            this.CreateDate = super.getString(json, "CreateDate");

            // The target class is passed so the nested name object arrives as a parsed PersonFio
            // rather than raw JSON.
            this.CompanionName = super.getObject(json, "CompanionName", PersonFio.class);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toJson() {
        JSONObject json = new JSONObject();

        super.putIfNotNull(json, "Channel", this.Channel);

        super.putIfNotNull(json, "SideChannel", this.SideChannel);

        super.putIfNotNull(json, "AuthToken", this.AuthToken);

        // UserId and CompanionUserId are primitive longs, so the boxed value passed here is never
        // null and these keys are always offered, as 0 if never parsed.
        super.putIfNotNull(json, "UserId", this.UserId);

        super.putIfNotNull(json, "CompanionToken", this.CompanionToken);

        super.putIfNotNull(json, "CompanionUserId", this.CompanionUserId);

        super.putIfNotNull(json, "CreateDate", this.CreateDate);

        super.putIfNotNull(json, "CompanionName", this.CompanionName);

        return json.toString();
    }
}
