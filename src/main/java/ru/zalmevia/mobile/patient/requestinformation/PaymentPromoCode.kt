/*
 * Entered promo code text, its display state and an error message, all optional.
 */
package ru.zalmevia.mobile.patient.requestinformation

data class PaymentPromoCode(
    val value: String? = null,
    val state: PaymentPromoCodeState? = null,
    val error: String? = null
)
