/*
 * Holds one calendar event's date and count, handed to a grid page through
 * PSCalendar.setListEvent.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.calendar;

import java.util.Date;

/**
 * Элемент события в календаре
 */
public class PSCalendarEvent {
    public Date date;
    public int count;

    PSCalendarEvent() {};

    public PSCalendarEvent(Date date, int count) {
        this.date = date;
        this.count = count;
    }
}
