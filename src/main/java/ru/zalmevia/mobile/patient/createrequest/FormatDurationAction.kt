/*
 * Turns a duration in milliseconds into minutes and leftover seconds for the timer string.
 */
package ru.zalmevia.mobile.patient.createrequest

import ru.zalmevia.mobile.patient.R

class FormatDurationAction(private val activity: CreateRequestActivity) : (Int) -> String {
    override fun invoke(duration: Int): String {
        // Integer division truncates. For example, 125400 ms gives 125 s, which is 2 minutes and 5
        // seconds.
        val seconds = duration / 1000
        val minutes = (seconds / 60)
        val surplusSeconds = seconds % 60
        return activity.getString(R.string.audio_timer, minutes, surplusSeconds)
    }
}
