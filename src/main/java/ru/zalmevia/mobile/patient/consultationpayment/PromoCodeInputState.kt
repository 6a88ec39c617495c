/*
 * Maps each promo code input state to its input background, apply-button text and apply-button
 * background resources.
 */
package ru.zalmevia.mobile.patient.consultationpayment

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import ru.zalmevia.mobile.patient.R

enum class PromoCodeInputState(
    @DrawableRes val inputBackground: Int,
    @StringRes val applyText: Int,
    @DrawableRes val applyBackground: Int
) {
    INACTIVE(
        applyText = R.string.promo_code_apply,
        inputBackground = R.drawable.bg_promo_code_input,
        applyBackground = R.drawable.bg_promo_code_apply_inactive
    ),
    ACTIVE(
        applyText = R.string.promo_code_apply,
        inputBackground = R.drawable.bg_promo_code_input,
        applyBackground = R.drawable.bg_promo_code_apply_active
    ),
    /**
     * Only SUCCESS switches the apply text to the applied string; the other three states use the
     * apply string.
     */
    SUCCESS(
        applyText = R.string.promo_code_applied,
        inputBackground = R.drawable.bg_promo_code_input_success,
        applyBackground = R.drawable.bg_promo_code_apply_success
    ),
    /**
     * ERROR reuses the ACTIVE apply background and differs from ACTIVE only in the input
     * background.
     */
    ERROR(
        applyText = R.string.promo_code_apply,
        inputBackground = R.drawable.bg_promo_code_input_error,
        applyBackground = R.drawable.bg_promo_code_apply_active
    );
}
