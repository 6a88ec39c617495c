/*
 * Holds one state of the request-information screen as nullable fields. Null leaves a field unset.
 * The Unit-typed fields carry no data, so only whether they are null or non-null can mean
 * anything.
 */
package ru.zalmevia.mobile.patient.requestinformation

/**
 * Every field defaults to null, so a state built with named arguments sets only the fields it
 * names.
 */
data class RequestInformationLegacyViewState(
        val loading: Boolean? = null,
        val content: Boolean? = null,
        val reload: Unit? = null,
        val hideKeyboard: Unit? = null,
        val navigationToPaymentWeb: NavigationToPaymentWeb? = null,
        val navigationToPaymentCards: NavigationToPaymentCards? = null,
        val paymentVisible: Boolean? = null,
        val paymentExpanded: Boolean? = null,
        val paymentInput: PaymentInput? = null,
        val paymentError: PaymentError? = null,
        val cancelVisible: Boolean? = null,
        val rateVisible: Boolean? = null,
        val navigationToRating: Unit? = null
)
