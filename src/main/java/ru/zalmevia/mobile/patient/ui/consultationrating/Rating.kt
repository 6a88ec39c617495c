/*
 * Visibility flags, message text and quality items for the rating section, and the view model
 * leaves unneeded fields null in each emission.
 */
package ru.zalmevia.mobile.patient.ui.consultationrating

data class Rating(
    val visible: Boolean? = null,
    val propertiesVisible: Boolean? = null,
    val message: String? = null,
    val extraMessageVisible: Boolean? = null,
    val propertyItems: List<ConsultationRatingPropertyItem>? = null,
    val shareVisible: Boolean? = null,
    val actionCancel: Boolean? = null,
    val actionSend: Boolean? = null
)
