/*
 * Holds the fields of a consultation request as mutable, parcelable data, each with a default so
 * that an instance can start empty.
 */
package ru.zalmevia.mobile.patient.createrequest.model

import android.os.Parcelable
import ru.zalmevia.mobile.patient.createrequest.model.communicationmethods.CommunicationMethodEnum

@kotlinx.parcelize.Parcelize
class ConsultationData(
    var body: String = "",
    var communicationMethod: Int = CommunicationMethodEnum.CHAT.value(),
    var doctorId: Long? = INVALID_DOCTOR_ID,
    var day: String? = null,
    var time: Long? = null,
    var files: List<String> = listOf(),
    var audioRecords: List<String> = listOf(),
    var examinations: List<String> = listOf(),
    var isKtgRequest: Boolean = false,
    var clinicId: String? = null
) : Parcelable {
    companion object {
        /**
         * Means no doctor has been chosen; doctorId can also be null.
         */
        private const val INVALID_DOCTOR_ID = -1L
    }
}
