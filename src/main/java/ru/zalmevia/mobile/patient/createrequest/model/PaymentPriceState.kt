/*
 * Holds one immutable state of the payment block: payment type, styled price, titled price lines,
 * visibility and selection flags, and an optional promo code error message.
 */
package ru.zalmevia.mobile.patient.createrequest.model

import android.text.Spannable
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment.PaymentType

data class PaymentPriceState(
    val paymentType: PaymentType,
    val price: Spannable,
    val priceHistory: List<PriceTitleValue>,
    val isPaymentMethodVisible: Boolean,
    val isPromoCodeInputVisible: Boolean,
    val promoCodeInputErrorMessage: String?,
    val isComboSubscriptionVisible: Boolean,
    val isComboSubscriptionSelected: Boolean,
)
