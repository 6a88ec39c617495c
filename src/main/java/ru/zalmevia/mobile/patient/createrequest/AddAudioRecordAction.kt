/*
 * Takes a finished recording and its duration text, adds the file to the activity's records
 * manager as audio, and stores the duration once that add succeeds.
 */
package ru.zalmevia.mobile.patient.createrequest

import java.io.File
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.FileGroup

class AddAudioRecordAction(private val activity: CreateRequestActivity) : (File, String) -> Unit {
    override fun invoke(record: File, fileDuration: String) {
        activity.recordsFileManager.add(record, FileGroup.AUDIO, null, SaveAudioDurationCallback(activity, fileDuration))
    }
}
