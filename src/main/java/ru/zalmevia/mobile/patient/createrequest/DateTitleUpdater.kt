/*
 * Fills the date and time labels of the create-request screen from a chosen schedule time, or puts
 * back the choose-date and choose-time prompts when none is chosen.
 */
package ru.zalmevia.mobile.patient.createrequest

import com.google.android.material.textview.MaterialTextView
import java.util.Date
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils

class DateTitleUpdater(private val activity: CreateRequestActivity) : (Date?) -> Unit {
    override fun invoke(scheduleTime: Date?) {
        // A null value resets both labels to prompts, and the let block below then does nothing.
        if (scheduleTime == null) {
            activity.findViewById<MaterialTextView>(R.id.date).text = activity.getString(R.string.choose_date)
            activity.findViewById<MaterialTextView>(R.id.time).text = activity.getString(R.string.choose_time)
        }

        // A non-null time overwrites both labels with a weekday date and a clock time.
        scheduleTime?.let {
            activity.findViewById<MaterialTextView>(R.id.date).text = PSDateUtils.getDateStringWithWeekDayName(it)
            activity.findViewById<MaterialTextView>(R.id.time).text = PSDateUtils.dateToTimeString(it)
        }
    }
}
