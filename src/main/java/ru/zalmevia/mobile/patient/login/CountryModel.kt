/*
 * Holds one country: the dialing code with a leading "+", the display name and the iso value. It
 * is Parcelable so it can travel as an intent extra. writeToParcel and the Parcel constructor must
 * keep the same field order: code, name, iso.
 */
package ru.zalmevia.mobile.patient.login

import android.os.Parcel
import android.os.Parcelable

data class CountryModel(
    val code: String,
    val name: String,
    val iso : String
): Parcelable {
    /**
     * Reads the fields in the order they were written; a null string fails the !! with a
     * NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(name)
        parcel.writeString(iso)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this Parcelable.Creator by the name CREATOR to rebuild objects from a Parcel.
     */
    companion object CREATOR :
        Parcelable.Creator<CountryModel> {
        override fun createFromParcel(
            parcel: Parcel
        ): CountryModel {
            return CountryModel(
                parcel
            )
        }

        override fun newArray(size: Int
        ): Array<CountryModel?> {
            return arrayOfNulls(size)
        }
    }
}
