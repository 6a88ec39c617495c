/*
 * Screen state whose fields default to null, so each instance sets only the fields it names.
 */
package ru.zalmevia.mobile.patient.requestinformation

data class RequestInformationViewState(
        val loading: Boolean? = null,
        val content: Boolean? = null,
        val promoCodeInputState: PaymentPromoCodeState? = null,
        val comboSubscriptionSelected: Boolean? = null,
)
