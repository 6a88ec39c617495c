/*
 * Passes each day item the days adapter selects straight to a ScheduleDayInitializer.
 */
package ru.zalmevia.mobile.patient.createrequest

import ru.zalmevia.mobile.patient.doctorlist.ScheduleDayItem

class ScheduleDayForwarder(private val initScheduleTimes: ScheduleDayInitializer) : (ScheduleDayItem) -> Unit {
    override fun invoke(item: ScheduleDayItem) {
        initScheduleTimes.invoke(item)
    }
}
