/*
 * Mutable holder for one agreement record: numeric id and signature type, nullable titles and
 * clinic name, and a non-null file link.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.agreements

class Agreement {
    var agreementId: Long = 0
    var title: String? = null
    var clinicName: String? = null
    var fullTitle: String? = null
    var signatureType: Long = 0
    var fileLink: String = ""
}
