/*
 * Carries the date range, event group and modified-since value for an events query. It does not
 * extend RequestModelBase and has no getParams, so callers read its fields directly.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.Event;

import androidx.annotation.StringDef;

public class EventsRequestModel {

    public String fromDate;
    public String toDate;
    public String eventTypeGroup;
    public String ifModifiedSince;

    public EventsRequestModel(String fromDate, String toDate, @EventTypeGroup String eventTypeGroup, String ifModifiedSince) {
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.eventTypeGroup = eventTypeGroup;
        this.ifModifiedSince = ifModifiedSince;
    }

    @StringDef({EventTypeGroup.ALL, EventTypeGroup.NOTIFICATION, EventTypeGroup.ACTION, EventTypeGroup.REQUEST})
    public @interface EventTypeGroup {
        String ALL = "All";
        String NOTIFICATION = "Notification";
        String ACTION = "Action";
        String REQUEST = "Request";
    }
}
