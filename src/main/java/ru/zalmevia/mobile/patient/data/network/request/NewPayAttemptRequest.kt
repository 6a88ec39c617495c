/*
 * Payload for a new payment attempt on one consultation; promocode may be null.
 */
package ru.zalmevia.mobile.patient.data.network.request

data class NewPayAttemptRequest(
    val consultationId: Long,
    val promocode: String?
)
