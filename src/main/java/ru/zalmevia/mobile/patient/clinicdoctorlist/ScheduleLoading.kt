/*
 * Pairs a position and doctor id with a schedule loading flag.
 */
package ru.zalmevia.mobile.patient.clinicdoctorlist

data class ScheduleLoading(
    val position: Int,
    val doctorId: Long,
    val loading: Boolean
)
