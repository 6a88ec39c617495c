/*
 * Confirms deletion of the audio record at a list position through a dialog. On confirm it removes
 * that index from both the adapter and recordsFileManager, which keeps the two aligned.
 */
package ru.zalmevia.mobile.patient.createconsultationduty

import ru.zalmevia.mobile.patient.createrequest.audiorecord.DeleteAudioRecordDialog

internal class DeleteAudioRecordAction(private val activity: CreateConsultationDutyActivity) : (Int) -> Unit {
    override fun invoke(position: Int) =
        DeleteAudioRecordDialog
            .newInstance(position)
            .setOnAction { index ->
                activity.audioRecordsAdapter.removeRecord(index)
                activity.recordsFileManager.removeFileByPosition(index)
            }
            .show(activity.supportFragmentManager, DeleteAudioRecordDialog.TAG)
}
