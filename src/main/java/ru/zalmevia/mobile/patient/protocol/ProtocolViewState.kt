/*
 * Immutable screen state; a null field means the emitter did not set it.
 */
package ru.zalmevia.mobile.patient.protocol

import ru.zalmevia.mobile.patient.api.RHSModels.Response.protocol.ProtocolResponse

data class ProtocolViewState(
    val loading: Boolean? = null,
    val refreshing: Boolean? = null,
    val content: Boolean? = null,
    val protocol: ProtocolResponse? = null
)
