/*
 * Request body naming the consultation to cancel; its id is nullable.
 */
package ru.zalmevia.mobile.patient.data.network.request

data class CancelConsultationRequest(
    val consultationId: Long?
)
