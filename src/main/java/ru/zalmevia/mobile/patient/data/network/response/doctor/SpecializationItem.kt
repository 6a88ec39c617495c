/*
 * Lets a specialization's id and title travel through an Android Parcel, written and read back in
 * the same order.
 */
package ru.zalmevia.mobile.patient.data.network.response.doctor

import android.os.Parcel
import android.os.Parcelable

data class SpecializationItem(
        val id: Long,
        val title: String
): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(title)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<SpecializationItem> {
        override fun createFromParcel(parcel: Parcel): SpecializationItem {
            // Reads the long and then the string, matching the write order; the non-null assertion
            // throws if the title comes back null.
            return SpecializationItem(parcel.readLong(), parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<SpecializationItem?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SpecializationItem> = Creator()
    }
}
