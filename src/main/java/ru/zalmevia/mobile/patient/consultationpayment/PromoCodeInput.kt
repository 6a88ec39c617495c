/*
 * Holds promo code field properties, each nullable and defaulting to null when not given.
 */
package ru.zalmevia.mobile.patient.consultationpayment

data class PromoCodeInput(
    val visible: Boolean? = null,
    val hint: String? = null,
    val state: PromoCodeInputState? = null,
    val error: String? = null,
    val hideKeyboard: Unit? = null,
)
