/*
 * Builds the horizontal schedule-days list for the selected doctor and, when a date was already
 * chosen, reselects that day and its times. It creates a ScheduleDayInitializer tied to itself and
 * wraps it in a ScheduleDayForwarder for the days adapter. It also calls that initializer directly
 * for the matching day. The initializer reads this object's activity, title updater and
 * doctorData, so those fields are shared state. When scheduleDayItems is null, only the empty list
 * setup runs.
 */
package ru.zalmevia.mobile.patient.createrequest

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.createrequest.model.DoctorData
import ru.zalmevia.mobile.patient.requestinformation.ScheduleDaysAdapter
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils

class DoctorScheduleInitializer(
        val activity: CreateRequestActivity,
        val updateDateTimeTitle: DateTitleUpdater,
        val doctorData: DoctorData
) : () -> Unit {
    override fun invoke() {
        val onScheduleDaySelected = ScheduleDayInitializer(this)
        activity.scheduleDaysAdapter = ScheduleDaysAdapter(activity, ScheduleDayForwarder(onScheduleDaySelected))

        doctorData.scheduleDayItems?.let {
            // With no chosen date, the times list and consultation day and time are cleared, the
            // labels go back to prompts and the next button is rechecked.
            if (doctorData.selectedDate == null) {
                activity.scheduleTimesAdapter.setItems(emptyList())
                activity.consultationData.day = null
                activity.consultationData.time = null
                updateDateTimeTitle(doctorData.selectedDate)
                activity.updateNextBtnStatus()
            }

            activity.scheduleDaysAdapter.setItems(it)

            doctorData.selectedDate?.let { selectedDate ->
                activity.scheduleDaysAdapter.setSelectedDate(selectedDate)

                // Show the times of the day that holds the already selected date
                for (dayItem in it) {
                    // Only the first day matching the selected date is opened, and break stops any
                    // later match.
                    if (PSDateUtils.areDatesEqual(dayItem.date, selectedDate)) {
                        onScheduleDaySelected(dayItem)
                        break
                    }
                }
            }
        }


        activity.findViewById<RecyclerView>(R.id.scheduleDaysRv).apply {
            adapter = activity.scheduleDaysAdapter
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
    }
}
