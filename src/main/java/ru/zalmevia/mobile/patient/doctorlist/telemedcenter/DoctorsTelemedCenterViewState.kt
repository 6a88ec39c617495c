/*
 * Screen snapshot; the activity skips whichever field is null when rendering.
 */
package ru.zalmevia.mobile.patient.doctorlist.telemedcenter

import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctors.DoctorItem

class DoctorsTelemedCenterViewState(
    val loading:Boolean? = null,
    val doctors:List<DoctorItem>? = null
)
