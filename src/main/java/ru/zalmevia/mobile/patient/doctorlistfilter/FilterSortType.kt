/*
 * Sort orders for the doctor list, each carrying an integer code 0–3.
 */
package ru.zalmevia.mobile.patient.doctorlistfilter

enum class FilterSortType(val value: Int) {
    CLOSEST_SLOT(0),
    EXPERIENCE(1),
    FIO(2),
    PRICE(3)
}
