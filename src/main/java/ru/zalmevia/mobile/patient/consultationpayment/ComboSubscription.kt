/*
 * Carries two nullable flags saying whether a combo subscription is visible and whether it is
 * selected.
 */
package ru.zalmevia.mobile.patient.consultationpayment

data class ComboSubscription(
    val visible: Boolean? = null,
    val selected: Boolean? = null,
)
