/*
 * Snapshot emitted by PaymentCardListViewModel. Each emission sets only the fields its action
 * concerns and leaves the others null.
 */
package ru.zalmevia.mobile.patient.payment

import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.cards.PaymentCard

data class PaymentCardListViewState(
	val loading: Boolean? = null,
	val refreshing: Boolean? = null,
	val content: Boolean? = null,
	val items: List<PaymentCard>? = null,
	val payEnabled: Boolean? = null,
	val url: String? = null,
	val navigateToRequestsScreen: Unit? = null
)
