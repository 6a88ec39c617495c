/*
 * Carries a specialization title with an optional description and image URL.
 */
package ru.zalmevia.mobile.patient.data.network.response

data class DoctorsSpecializationData(
        val title: String,
        val description: String?,
        val imageUrl: String?
)
