/*
 * Pairs a URL string with a Long date as one navigation value.
 */
package ru.zalmevia.mobile.patient.requestinformation

data class NavigationToPaymentWeb(
    val url: String,
    val date: Long
)
