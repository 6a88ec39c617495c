/*
 * Gson-mapped event holding header, description, type and entity id as raw strings. A field stays
 * null when its key is missing, and there are no setters, so values come only from
 * deserialization.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.main_event;

import com.google.gson.annotations.SerializedName;

public class LastEventModel {
    @SerializedName("descriptionText")
    private String descriptionText;

    @SerializedName("entityId")
    private String entityId;

    @SerializedName("eventType")
    private String eventType;

    @SerializedName("headerText")
    private String headerText;

    public String getHeaderText() {
        return headerText;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public String getEventType() {
        return eventType;
    }

    public String getEntityId() {
        return entityId;
    }
}
