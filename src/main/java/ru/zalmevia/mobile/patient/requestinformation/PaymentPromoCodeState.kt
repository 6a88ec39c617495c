/*
 * Maps each promo code display state to four resources: the input text colour, the input
 * background tint, the apply button title and the button background. A view can style itself from
 * a single enum value.
 */
package ru.zalmevia.mobile.patient.requestinformation

import ru.zalmevia.mobile.patient.R

enum class PaymentPromoCodeState(
    val editTextColorRes: Int,
    val editTextBackgroundTintColorRes: Int,
    val buttonTitleRes: Int,
    val buttonBackgroundRes: Int
) {
    INACTIVE(
        R.color.textSurface,
        R.color.requestInformationApplyPromoCodeStateInactive,
        R.string.promo_code_apply,
        R.drawable.bg_request_information_apply_promo_code_state_inactive
    ),
    ACTIVE(
        R.color.textSurface,
        R.color.secondary_1,
        R.string.promo_code_apply,
        R.drawable.bg_request_information_apply_promo_code_state_active
    ),
    /**
     * SUCCESS alone uses the applied title, while the other three states share the apply title.
     */
    SUCCESS(
        R.color.secondary_1,
        R.color.secondary_1,
        R.string.promo_code_applied,
        R.drawable.bg_request_information_apply_promo_code_state_success
    ),
    ERROR(
        R.color.requestInformationApplyPromoCodeStateError,
        R.color.requestInformationApplyPromoCodeStateError,
        R.string.promo_code_apply,
        R.drawable.bg_request_information_apply_promo_code_state_error
    )
}
