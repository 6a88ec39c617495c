/*
 * Holds one schedule day: its date, its time slots and an enabled flag, and lets the whole day,
 * with its slots, be written to and read back from a Parcel.
 */
package ru.zalmevia.mobile.patient.doctorlist

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class ScheduleDayItem(
    val date: Date,
    val scheduleTimeList: List<ScheduleTimeItem>,
    val enabled: Boolean
) : Parcelable {
    /**
     * Writes the date, then the slot count, then each slot, then enabled as 1 or 0.
     * createFromParcel reads the fields back in this same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(date)
        parcel.writeInt(scheduleTimeList.size)
        scheduleTimeList.forEach {
            it.writeToParcel(parcel, flags = 0)
        }
        parcel.writeInt(if (enabled) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ScheduleDayItem> {
        override fun createFromParcel(parcel: Parcel): ScheduleDayItem {
            val date = parcel.readSerializable() as Date
            val count = parcel.readInt()
            val scheduleTimeList = mutableListOf<ScheduleTimeItem>()
            // The count written before the slots tells how many to read: 3 means three slot dates
            // are read before the enabled flag.
            for (i in 0 until count) {
                scheduleTimeList.add(ScheduleTimeItem.createFromParcel(parcel))
            }
            val enabled = parcel.readInt() != 0
            return ScheduleDayItem(date, scheduleTimeList, enabled)
        }

        override fun newArray(size: Int): Array<ScheduleDayItem?> {
            return arrayOfNulls(size)
        }
    }
}
