/*
 * Opens the delete-confirmation dialog for the audio record at a given list position.
 */
package ru.zalmevia.mobile.patient.createrequest

import ru.zalmevia.mobile.patient.createrequest.audiorecord.DeleteAudioRecordDialog

// Action объекты для рекордов
class ShowDeleteRecordDialogAction(private val activity: CreateRequestActivity) : (Int) -> Unit {
    override fun invoke(position: Int) {
        // The position travels with the dialog, and confirming runs DeleteRecordAction on that
        // same index.
        DeleteAudioRecordDialog.newInstance(position)
            .setOnAction(DeleteRecordAction(activity))
            .show(activity.supportFragmentManager, DeleteAudioRecordDialog.TAG)
    }
}
