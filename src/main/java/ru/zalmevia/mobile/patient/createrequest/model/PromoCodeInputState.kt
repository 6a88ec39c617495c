/*
 * Lists three promo code input states, each with a color resource for the input line and a
 * drawable resource for its background, so a view can be styled from the state alone.
 */
package ru.zalmevia.mobile.patient.createrequest.model

import ru.zalmevia.mobile.patient.R

enum class PromoCodeInputState(
    val lineColorRes: Int,
    val backgroundRes: Int,
) {
    INACTIVE(
        R.color.createRequestApplyPromoCodeStateInactive,
        R.drawable.bg_create_request_apply_promo_code_state_inactive,
    ),
    ACTIVE(
        R.color.createRequestApplyPromoCodeStateActive,
        R.drawable.bg_create_request_apply_promo_code_state_active,
    ),
    ERROR(
        R.color.createRequestApplyPromoCodeStateError,
        R.drawable.bg_create_request_apply_promo_code_state_error,
    ),
}
