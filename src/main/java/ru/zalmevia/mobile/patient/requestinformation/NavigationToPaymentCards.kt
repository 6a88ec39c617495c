/*
 * Pairs a consultation id with a Long date as one navigation value.
 */
package ru.zalmevia.mobile.patient.requestinformation

data class NavigationToPaymentCards(
    val consultationId: Long,
    val date: Long
)
