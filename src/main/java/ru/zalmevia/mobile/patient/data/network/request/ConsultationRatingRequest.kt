/*
 * Rating payload for a consultation: two integer scores, an optional comment, and nullable yes/no
 * answers that may be left unset.
 */
package ru.zalmevia.mobile.patient.data.network.request

data class ConsultationRatingRequest(
    val consultationId: Long,
    val connectionQuality: Int,
    val doctorsWork: Int,
    val comment: String?,
    val isRecommendation: Boolean?,
    val isPunctual: Boolean?,
    val isPolite: Boolean?,
    val isAttentive: Boolean?,
    val isProfessional: Boolean?,
    val isFocused: Boolean?,
    val isHelpfull: Boolean?
)
