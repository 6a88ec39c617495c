/*
 * Runs after an audio file is added successfully. It attaches the recording's duration text to the
 * new file's server record as additional properties.
 */
package ru.zalmevia.mobile.patient.createrequest

import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete
import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.AudioRecordsInfo
import ru.zalmevia.mobile.patient.api.RHSResponseObject
import ru.zalmevia.mobile.patient.network.CifromedAPI
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFile

class SaveAudioDurationCallback(private val activity: CreateRequestActivity, private val fileDuration: String) : OnRequestEntityComplete<PSFile>() {
    override fun OnSuccess(response: RHSResponseObject, model: PSFile) {
        // The base success handling runs first, before the extra request.
        super.OnSuccess(response, model)
        val additionalInfo = AudioRecordsInfo(fileDuration)
        // A null callback means the result of saving the properties is not observed.
        CifromedAPI.getInstance(activity).File().SaveAdditionalProperties(model.fileId, additionalInfo.properties, null)
    }
}
