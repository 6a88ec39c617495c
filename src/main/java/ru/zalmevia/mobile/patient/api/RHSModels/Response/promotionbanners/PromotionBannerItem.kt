/*
 * Banner data that Android can pass through a Parcel. writeToParcel flattens the fields and
 * Creator rebuilds them in the same order, and the companion's CREATOR field is where Android
 * looks for that Creator.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.promotionbanners

import android.os.Parcel
import android.os.Parcelable

class PromotionBannerItem(
    val type: Int,
    val category: Int,
    val clientType: Int,
    val title: String?,
    val text: String?,
    val entityId: String?,
    val logo: String?,
    val image: String?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes three ints and then five strings. createFromParcel reads in exactly this order, so
     * reordering either side shifts values into the wrong fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeInt(category)
        parcel.writeInt(clientType)
        parcel.writeString(title)
        parcel.writeString(text)
        parcel.writeString(entityId)
        parcel.writeString(logo)
        parcel.writeString(image)
    }

    class Creator : Parcelable.Creator<PromotionBannerItem> {
        override fun createFromParcel(parcel: Parcel): PromotionBannerItem =
            PromotionBannerItem(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )

        /**
         * Builds an array of nulls of the requested size, which the Parcelable mechanism then
         * fills.
         */
        override fun newArray(size: Int): Array<PromotionBannerItem?> = arrayOfNulls(size)
    }

    companion object {
        const val DOCTOR_TYPE = 10
        const val TELEMED_CENTER_TYPE = 11

        const val PROMO_CODE = 1
        const val LINK = 2
        const val ON_BOARDING = 3

        @JvmField
        val CREATOR = Creator()
    }
}
