/*
 * Holds one screen update; any field left out defaults to null.
 */
package ru.zalmevia.mobile.patient.createrequest

data class CreateConsultationViewState(val loading: Boolean? = null,
                                       val content: Boolean? = null,
                                       val navigationToConsultationListScreen: Unit? = null)
