/*
 * Bundles a promo code, the price history entries and whether the last payment succeeded.
 */
package ru.zalmevia.mobile.patient.data.network.response.payment

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment.PriceHistoryItem

data class LastPayInfoResponse(
        val promocode: String,
        val priceHistory: List<PriceHistoryItem>,
        val isLastPaySuccess: Boolean
)
