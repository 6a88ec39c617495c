/*
 * Holds the patient-side counters from a server JSON response: two integer counts plus six flags
 * covering unread chats, protocols, in-progress requests, created consiliums and opened
 * notifications. createModel builds a new instance through the string constructor, which passes
 * the JSON to the base class. parseModel reads every field from a JSON string, and toJson writes
 * them back under the same key names. The instance shares no state with other models.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Counters;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

// Количества Patient групповое
public class CounterPatientModel extends ResponseModelBase {

    public int MainMenuCount;
    public int FamilyCabinetNotificationsCount;
    public boolean HasUnreadedOpenedChat;
    public boolean HasUnreadedClosedChat;

    public boolean HasUnreadedProtocol;
    public boolean HasUnreadedRequestInProgress;
    public boolean HasUnreadedConsiliumCreated;
    public boolean HasOpenedNotifications;

    /**
     * Fields keep the Java defaults here: both counts are 0 and every flag is false.
     */
    public CounterPatientModel() {

    }

    public CounterPatientModel(String fromJson) {
        super(fromJson);
    }

    @Override
    public void parseModel(String fromJson) {
        // Invalid JSON throws before any field is assigned. A read that throws midway leaves the
        // fields above it set and the ones below unchanged. Either way the exception is only
        // printed.
        try {
            JSONObject j = new JSONObject(fromJson);
            this.MainMenuCount = getInt(j, "MainMenuCount");
            this.FamilyCabinetNotificationsCount = getInt(j, "FamilyCabinetNotificationsCount");
            this.HasUnreadedOpenedChat = getBoolean(j, "HasUnreadedOpenedChat");
            this.HasUnreadedClosedChat = getBoolean(j, "HasUnreadedClosedChat");

            this.HasUnreadedProtocol = getBoolean(j, "HasUnreadedProtocol");
            this.HasUnreadedRequestInProgress = getBoolean(j, "HasUnreadedRequestInProgress");
            this.HasUnreadedConsiliumCreated = getBoolean(j, "HasUnreadedConsiliumCreated");

            // Unlike the other keys, this one is read with optBoolean, so a missing or unusable
            // value yields false instead of throwing. A response without HasOpenedNotifications
            // therefore still fills every field.
            this.HasOpenedNotifications = j.optBoolean("HasOpenedNotifications", false);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String fromJson) {
        return new CounterPatientModel(fromJson);
    }

    @Override
    public String toJson() {
        // On any exception the result is an empty string, not a partly built object.
        try {
            JSONObject j = new JSONObject();

            putIfNotNull(j, "MainMenuCount", this.MainMenuCount);
            putIfNotNull(j, "FamilyCabinetNotificationsCount", this.FamilyCabinetNotificationsCount);
            putIfNotNull(j, "HasUnreadedOpenedChat", this.HasUnreadedOpenedChat);
            putIfNotNull(j, "HasUnreadedClosedChat", this.HasUnreadedClosedChat);

            putIfNotNull(j, "HasUnreadedProtocol", this.HasUnreadedProtocol);
            putIfNotNull(j, "HasUnreadedRequestInProgress", this.HasUnreadedRequestInProgress);
            putIfNotNull(j, "HasUnreadedConsiliumCreated", this.HasUnreadedConsiliumCreated);

            putIfNotNull(j, "HasOpenedNotifications", this.HasOpenedNotifications);

            return j.toString();
        } catch (Exception e)
        {
            return "";
        }
    }
}
