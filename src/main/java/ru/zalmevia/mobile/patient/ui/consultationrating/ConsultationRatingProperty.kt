/*
 * Aspects of a consultation that a rating item can refer to.
 */
package ru.zalmevia.mobile.patient.ui.consultationrating

enum class ConsultationRatingProperty {
    PUNCTUALITY,
    POLITENESS,
    ATTENTIVENESS,
    PROFESSIONALISM,
    HELPFULNESS,
    FOCUS
}
