/*
 * Pairs a plain title with a styled value for one price row.
 */
package ru.zalmevia.mobile.patient.createrequest.model

import android.text.Spannable

data class PriceTitleValue(
    val title: String,
    val value: Spannable,
)
