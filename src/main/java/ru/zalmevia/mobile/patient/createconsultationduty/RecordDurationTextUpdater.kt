/*
 * Formats a millisecond count as minutes and seconds using the audio_timer string and shows it in
 * recordDuration.
 */
package ru.zalmevia.mobile.patient.createconsultationduty

import com.google.android.material.textview.MaterialTextView

import ru.zalmevia.mobile.patient.R

internal class RecordDurationTextUpdater(private val activity: CreateConsultationDutyActivity) : (Int) -> Unit {
    override fun invoke(millis: Int) {
        val duration: String = millis.let {
            // Integer division drops partial seconds: 125500 ms gives 125 s, which shows as 2
            // minutes and 5 seconds.
            val totalSeconds = it / 1000
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60

            activity.getString(R.string.audio_timer, minutes, seconds)
        }

        activity.findViewById<MaterialTextView>(R.id.recordDuration).text = duration
    }
}
