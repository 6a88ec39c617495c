/*
 * Holds a doctor list's sort type and price bounds, each defaulting to null.
 */
package ru.zalmevia.mobile.patient.doctorlistfilter

data class DoctorListSort(
    val minPrice: Int? = null,
    val maxPrice: Int? = null,
    val sortType: FilterSortType? = null,
    val priceFrom: Int? = null,
    val priceTo: Int? = null
)
