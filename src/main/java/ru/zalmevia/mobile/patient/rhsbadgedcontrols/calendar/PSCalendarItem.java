/*
 * Plain holder for one day cell: its date, plus the flags and event count the grid draws.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.calendar;

import java.util.Date;

public class PSCalendarItem
{
    public Date date;
    public boolean currentDay = false;
    public boolean selectedDay = false;
    public boolean isWeekend;
    public int countEvent = 0;
    public boolean enabled = true;
}
