/*
 * Error display state; both fields default to null when not given.
 */
package ru.zalmevia.mobile.patient.requestinformation

data class PaymentError(
    val visible: Boolean? = null,
    val message: String? = null
)
