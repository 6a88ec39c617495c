/*
 * Bundles an agreement with a clinic id and a patient id; runCreation defaults to false when
 * omitted.
 */
package ru.zalmevia.mobile.patient.consultationpayment

import ru.zalmevia.mobile.patient.api.RHSModels.Response.agreements.Agreement

data class ShowAgreement(
    val agreement: Agreement,
    val clinicId: String,
    val patientId: Long,
    val runCreation: Boolean = false
)
