/*
 * One FAQ entry, where id is its index in the question and answer resource arrays.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.faq

data class FaqItem(
    val id: Int,
    val question: String,
    val answer: String
)
