/*
 * Shows the time slots of one schedule day in a four-column grid and records the picked slot in
 * the activity's consultation data. Each call replaces the activity's times adapter and fills it
 * with the day's times. It then reapplies any date already stored in doctorData.
 */
package ru.zalmevia.mobile.patient.createrequest

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.doctorlist.ScheduleDayItem
import ru.zalmevia.mobile.patient.doctorlist.ScheduleTimeItem
import ru.zalmevia.mobile.patient.requestinformation.ScheduleTimesAdapter
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils

class ScheduleDayInitializer(private val initializer: DoctorScheduleInitializer) : (ScheduleDayItem) -> Unit {
    override fun invoke(scheduleDayItem: ScheduleDayItem) {
        // Runs when a slot is chosen: it updates the labels, stores the slot's epoch seconds and
        // formatted day-time, and keeps it as the selected date. A null slot only resets the
        // labels and rechecks the next button.
        val onTimeIntervalSelected: (ScheduleTimeItem?) -> Unit = {
            initializer.updateDateTimeTitle(it?.date)

            it?.let { scheduleTimeItem ->
                initializer.activity.consultationData.time = scheduleTimeItem.date.time / 1000
                initializer.activity.consultationData.day = PSDateUtils.dateToDateString(scheduleTimeItem.date, "yyyy-MM-dd'T'HH:mm:ss")
                initializer.doctorData.selectedDate = scheduleTimeItem.date
            }

            initializer.activity.updateNextBtnStatus()
        }

        initializer.activity.scheduleTimesAdapter = ScheduleTimesAdapter(initializer.activity, onTimeIntervalSelected)
        initializer.activity.findViewById<RecyclerView>(R.id.scheduleTimesRv).apply {
            adapter = initializer.activity.scheduleTimesAdapter
            layoutManager = GridLayoutManager(context, 4)
        }

        initializer.activity.scheduleTimesAdapter.setItems(scheduleDayItem.scheduleTimeList)

        // Preselects the stored date. For example, 1700000000500 ms becomes time 1700000000,
        // because integer division drops the milliseconds.
        initializer.doctorData.selectedDate?.let { dateTime ->
            initializer.activity.scheduleTimesAdapter.setSelectedDate(dateTime)
            initializer.activity.consultationData.time = dateTime.time / 1000
            initializer.activity.consultationData.day = PSDateUtils.dateToDateString(dateTime, "yyyy-MM-dd'T'HH:mm:ss")
            initializer.activity.updateNextBtnStatus()
        }
    }
}
