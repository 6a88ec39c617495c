/*
 * Immutable snapshot of the clinics screen; a flag left null has not been set in that state.
 */
package ru.zalmevia.mobile.patient.clinics

import ru.zalmevia.mobile.patient.api.RHSModels.Response.clinics.ClinicModel

data class ClinicsViewState(
    val loading: Boolean? = null,
    val refreshing: Boolean? = null,
    val content: Boolean? = null,
    val clinics: List<ClinicModel>? = null
)
