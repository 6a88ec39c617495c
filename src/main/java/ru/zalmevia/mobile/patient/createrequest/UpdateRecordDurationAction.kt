/*
 * Formats a millisecond duration and writes it into the recording timer view. It touches a view,
 * so it must be called on the UI thread.
 */
package ru.zalmevia.mobile.patient.createrequest

import com.google.android.material.textview.MaterialTextView
import ru.zalmevia.mobile.patient.R

class UpdateRecordDurationAction(private val activity: CreateRequestActivity) : (Int) -> Unit {
    override fun invoke(duration: Int) {
        val timerText = FormatDurationAction(activity).invoke(duration)
        activity.findViewById<MaterialTextView>(R.id.recordDuration).text = timerText
    }

}
