/*
 * Maps integer consultation status codes to enum constants, each carrying a title string and start
 * and end background drawables for display. Declaration order does not follow the codes, so
 * ordinal and value differ; from() converts a code and falls back to UNKNOWN for any unlisted
 * number.
 */
package ru.zalmevia.mobile.patient.data.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import ru.zalmevia.mobile.patient.R

enum class ConsultationStatus(
    val value: Int,
    @StringRes val titleRes: Int,
    @DrawableRes val drawableStartRes: Int,
    @DrawableRes val drawableEndRes: Int
) {

    NO_PAYMENT(
        4,
        R.string.consultation_status_no_payment,
        R.drawable.bg_consultation_status_no_payment_start,
        R.drawable.bg_consultation_status_no_payment_end
    ),
    PAYMENT_PROCESS(
        7,
        R.string.consultation_status_payment_process,
        R.drawable.bg_consultation_status_payment_process_start,
        R.drawable.bg_consultation_status_payment_process_end
    ),
    OPEN(
        0,
        R.string.consultation_status_open,
        R.drawable.bg_consultation_status_open_start,
        R.drawable.bg_consultation_status_open_end
    ),
    IN_PROGRESS(
        1,
        R.string.consultation_status_in_progress,
        R.drawable.bg_consultation_status_in_progress_start,
        R.drawable.bg_consultation_status_in_progress_end
    ),
    CLOSED(
        2,
        R.string.consultation_status_closed,
        R.drawable.bg_consultation_status_closed_start,
        R.drawable.bg_consultation_status_closed_end
    ),
    CONSILIUM(3,
        R.string.consultation_status_consilium,
        R.drawable.bg_consultation_status_consilium_start,
        R.drawable.bg_consultation_status_consilium_end
    ),
    CANCELED(
        6,
        R.string.consultation_status_canceled,
        R.drawable.bg_consultation_status_canceled_start,
        R.drawable.bg_consultation_status_canceled_end
    ),
    /**
     * Holds -1 in every field; -1 is not an Android resource id, so this constant has no title or
     * drawables to load.
     */
    UNKNOWN(
        - 1,
        - 1,
        - 1,
        -1
    );

    companion object {
        @JvmStatic
        fun from(value: Int): ConsultationStatus = when (value) {
            // Branches are tested top to bottom against each constant's value; for example 3
            // matches CONSILIUM, while 5 or 8 falls to UNKNOWN.
            NO_PAYMENT.value -> NO_PAYMENT
            PAYMENT_PROCESS.value -> NO_PAYMENT
            OPEN.value -> OPEN
            IN_PROGRESS.value -> IN_PROGRESS
            CLOSED.value -> CLOSED
            CONSILIUM.value -> CONSILIUM
            CANCELED.value -> CANCELED
            else -> UNKNOWN
        }
    }
}
