/*
 * Holds the display state of one day cell: a date plus current-day, selected, enabled and weekend
 * flags. New items start not current, not selected and enabled, and the week-day adapter reads and
 * changes these flags.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.weekdays;

import java.util.Date;

public class WeekDayItemModel {
    /**
     * Starts null. The adapter's bind passes it to Calendar.setTime, so each item needs setDate
     * before it is shown.
     */
    private Date mDate;
    private boolean mIsCurrentDay = false;
    private boolean mIsSelected = false;
    private boolean mIsEnabled = true;
    /**
     * Set only through setWeekend and false until then. The adapter shown here never reads it.
     */
    private boolean mIsWeekend;

    /**
     * Выбран ли день
     *
     * @return если да, то true
     */
    public boolean isSelected() {
        return mIsSelected;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public void setSelected(boolean isSelected) {
        this.mIsSelected = isSelected;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        this.mDate = date;
    }


    public void setCurrentDay(boolean currentDay) {
        this.mIsCurrentDay = currentDay;
    }

    public boolean isCurrentDay() {
        return mIsCurrentDay;
    }

    public void setEnabled(boolean enabled) {
        mIsEnabled = enabled;
    }

    public boolean isWeekend() {
        return mIsWeekend;
    }

    public void setWeekend(boolean weekend) {
        this.mIsWeekend = weekend;
    }
}
