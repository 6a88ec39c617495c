/*
 * Optional display data for a payment section: visibility, styled full price, price history and
 * promo code.
 */
package ru.zalmevia.mobile.patient.requestinformation

import android.text.Spannable

import ru.zalmevia.mobile.patient.createrequest.model.PriceTitleValue

data class PaymentInput(
    val visible: Boolean? = null,
    val fullPrice: Spannable? = null,
    val priceHistory: List<PriceTitleValue>? = null,
    val promoCode: PaymentPromoCode? = null
)
