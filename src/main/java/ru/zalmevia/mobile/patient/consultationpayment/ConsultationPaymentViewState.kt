/*
 * An immutable snapshot of the consultation payment screen's state. Every field is nullable and
 * defaults to null, so an instance can be built from only the fields that are known. A changed
 * state is made by copying this one with new values.
 */
package ru.zalmevia.mobile.patient.consultationpayment

/**
 * The navigation fields hold a different payload for each target: Unit for the consultation list
 * screen, a String for the payment web screen and a Long for the payment cards screen.
 */
data class ConsultationPaymentViewState(
    val loading: Boolean? = null,
    val content: Boolean? = null,
    val refreshing: Boolean? = null,
    val refreshEnabled: Boolean? = null,
    val paymentMethodVisible: Boolean? = null,
    val showMotherAndChildOffer: ShowMotherAndChildOffer? = null,
    val showAgreement: ShowAgreement? = null,
    val showMotherAndChildTermsOfAgreement: String? = null,
    val promoCodeInput: PromoCodeInput? = null,
    val comboSubscription: ComboSubscription? = null,
    val priceHistory: List<PriceHistoryViewItem>? = null,
    val navigationToConsultationListScreen: Unit? = null,
    val navigationToPaymentWebScreen: String? = null,
    val navigationToPaymentCardsScreen: Long? = null,
)
