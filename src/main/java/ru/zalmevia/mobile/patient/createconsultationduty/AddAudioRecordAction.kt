/*
 * Uploads a finished audio recording, then attaches its duration to the stored file. The file goes
 * to the activity's recordsFileManager in the AUDIO group, and only when that call succeeds is the
 * duration wrapped in AudioRecordsInfo and saved as extra properties under the returned fileId.
 */
package ru.zalmevia.mobile.patient.createconsultationduty

import java.io.File

import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete
import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.AudioRecordsInfo
import ru.zalmevia.mobile.patient.api.RHSResponseObject
import ru.zalmevia.mobile.patient.network.CifromedAPI
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.FileGroup
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFile

internal class AddAudioRecordAction(private val activity: CreateConsultationDutyActivity) : (File, String) -> Unit {
    override fun invoke(record: File, fileDuration: String) {
        activity.recordsFileManager.add(record, FileGroup.AUDIO, null, object :
            OnRequestEntityComplete<PSFile>() {
            override fun OnSuccess(response: RHSResponseObject, model: PSFile) {
                super.OnSuccess(response, model)
                val info = AudioRecordsInfo(fileDuration)
                // The callback is null, so the result of this second request is not observed here.
                CifromedAPI.getInstance(activity).File().SaveAdditionalProperties(
                    model.fileId,
                    info.properties,
                    null
                )
            }
        })
    }
}
