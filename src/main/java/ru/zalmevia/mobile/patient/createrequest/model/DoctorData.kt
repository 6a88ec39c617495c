/*
 * Carries a doctor's identity, specializations, price, audio and video contact support and
 * schedule days as parcelable data.
 */
package ru.zalmevia.mobile.patient.createrequest.model

import android.os.Parcelable
import java.util.Date
import kotlinx.parcelize.Parcelize
import ru.zalmevia.mobile.patient.data.network.response.doctor.SpecializationItem
import ru.zalmevia.mobile.patient.doctorlist.ScheduleDayItem

@Parcelize
class DoctorData(
    val doctorId: Long,
    val fullName: String,
    val specializations: String?,
    val specializationList: List<SpecializationItem>,
    val price: Long,
    val avatarUrl: String?,
    val communicationTypeAudio: Boolean,
    val communicationTypeVideo: Boolean,
    val scheduleDayItems: List<ScheduleDayItem>?,
    var selectedDate: Date? = null,
    val isKtgRequest: Boolean = false,
    val clinicId: String? = null
) : Parcelable
