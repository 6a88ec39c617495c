/*
 * One screen emission, in which a non-null navigationFinish asks the screen to close.
 */
package ru.zalmevia.mobile.patient.ui.consultationrating

data class ConsultationRatingViewState(
    val loading: Boolean? = null,
    val rating: Rating? = null,
    val ratingFinished: Boolean? = null,
    val navigationFinish: Unit? = null
)
