/*
 * One titled row of price history whose value is a styled Spannable, with a flag that marks the
 * total price row.
 */
package ru.zalmevia.mobile.patient.consultationpayment

import android.text.Spannable

data class PriceHistoryViewItem(
    val title: String,
    val value: Spannable,
    val isTotalPrice: Boolean,
)
