/*
 * Wraps a single slot date so slots compare by value and can be written to a Parcel.
 */
package ru.zalmevia.mobile.patient.doctorlist

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

/**
 * DTO расписания
 */
data class ScheduleTimeItem(val date: Date): Parcelable {
    /**
     * Only the date is written, as a Serializable. ScheduleDayItem calls this and createFromParcel
     * to nest slots inside its own Parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(date)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ScheduleTimeItem> {
        override fun createFromParcel(parcel: Parcel): ScheduleTimeItem {
            return ScheduleTimeItem(parcel.readSerializable() as Date)
        }

        override fun newArray(size: Int): Array<ScheduleTimeItem?> {
            return arrayOfNulls(size)
        }
    }
}
