/*
 * Groups sixteen nullable properties, each defaulting to null, covering flags, clinic information,
 * doctor item lists, schedule values and filter state, so an instance can name only the fields it
 * carries.
 */
package ru.zalmevia.mobile.patient.clinicdoctorlist

import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctors.ClinicInformation
import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctors.DoctorItem

/**
 * As a data class it gets equals, hashCode and copy over all sixteen fields, so copy derives a new
 * state changing only the named ones.
 */
data class ClinicDoctorListViewState(
    val loading: Boolean? = null,
    val header: Boolean? = null,
    val content: Boolean? = null,
    val refreshing: Boolean? = null,
    val empty: Boolean? = null,
    val forChildrenClickable: Boolean? = null,
    val forChildrenEnabled: Boolean? = null,
    val forAdultsClickable: Boolean? = null,
    val forAdultsEnabled: Boolean? = null,
    val clinic: ClinicInformation? = null,
    val setItems: List<DoctorItem>? = null,
    val addItems: List<DoctorItem>? = null,
    val scheduleLoading: ScheduleLoading? = null,
    val schedule: Schedule? = null,
    val filter: Boolean? = null,
    val filterSelected: Boolean? = null
)
