/*
 * Immutable city-list screen state. Every field is nullable and defaults to null, so callers set
 * only what changes.
 */
package ru.zalmevia.mobile.patient.citylist

import ru.zalmevia.mobile.patient.api.RHSModels.Response.cities.CityModel

data class CitiesViewState(
    val loading: Boolean? = null,
    val refreshing: Boolean? = null,
    val content: Boolean? = null,
    val cities: List<CityModel>? = null
)
