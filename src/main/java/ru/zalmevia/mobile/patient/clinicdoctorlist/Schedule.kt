/*
 * Pairs a position and doctor id with that doctor's schedule day items.
 */
package ru.zalmevia.mobile.patient.clinicdoctorlist

import ru.zalmevia.mobile.patient.doctorlist.ScheduleDayItem

data class Schedule(
    val position: Int,
    val doctorId: Long,
    val items: List<ScheduleDayItem>
)
