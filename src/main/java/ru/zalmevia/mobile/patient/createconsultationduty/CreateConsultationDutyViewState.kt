/*
 * Each null field means no change, and the activity touches only views whose field is set.
 */
package ru.zalmevia.mobile.patient.createconsultationduty

data class CreateConsultationDutyViewState(val loading: Boolean? = null,
                                           val content: Boolean? = null,
                                           val navigationToConsultationListScreen: Unit? = null)
