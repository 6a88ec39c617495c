/*
 * Treats a sort as empty when sortType, priceFrom and priceTo are null, ignoring
 * minPrice/maxPrice.
 */
@file:JvmName("DoctorListSortKt")

package ru.zalmevia.mobile.patient.doctorlistfilter

fun DoctorListSort.isEmpty(): Boolean =
    sortType == null && priceFrom == null && priceTo == null
