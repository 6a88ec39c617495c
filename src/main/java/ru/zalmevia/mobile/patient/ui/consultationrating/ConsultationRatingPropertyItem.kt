/*
 * Pairs a rating aspect with the string resource used as its checkbox label.
 */
package ru.zalmevia.mobile.patient.ui.consultationrating

import androidx.annotation.StringRes

data class ConsultationRatingPropertyItem(
    @StringRes val titleRes: Int,
    val property: ConsultationRatingProperty
)
