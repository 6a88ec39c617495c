/*
 * Adds display state for an attached file to a calendar event: a preview drawable, text name,
 * extension, size and date, and deleted, error and loading flags.
 */
package ru.zalmevia.mobile.patient.models;

import android.graphics.drawable.Drawable;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Calendar.CalendarEventModel;

public class PSCalendarListEventModel extends CalendarEventModel {

    public Drawable filePreview;

    public String fileName;
    public String fileExt;
    public String fileSize;
    public String fileCreateDate;


    public boolean isDeleted;
    public boolean isError = false;
    public boolean isLoading;
}
