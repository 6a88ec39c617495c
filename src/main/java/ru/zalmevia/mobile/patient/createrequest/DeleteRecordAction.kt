/*
 * Deletes an audio record at one position from both the visible list and the file manager.
 */
package ru.zalmevia.mobile.patient.createrequest

class DeleteRecordAction(private val activity: CreateRequestActivity) : (Int) -> Unit {
    override fun invoke(position: Int) {
        activity.audioRecordsAdapter.removeRecord(position)
        // Both sides use the same index, so their orders must stay aligned.
        activity.recordsFileManager.removeFileByPosition(position)
    }
}
