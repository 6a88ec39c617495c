/*
 * Enumerates specialization filter choices, each with an integer code.
 */
package ru.zalmevia.mobile.patient.specializations

enum class FilterType(val value: Int) {
    ALL(0),
    FOR_CHILDREN(1),
    FOR_ADULTS(2)
}
