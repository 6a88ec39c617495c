/*
 * Posted to the UI thread with each duration tick from the recorder.
 */
package ru.zalmevia.mobile.patient.createrequest

class DurationUpdateTask(
    private val activity: CreateRequestActivity,
    private val updateRecordDurationText: UpdateRecordDurationAction,
    private val duration: Int
) : Runnable {
    override fun run() {
        // Skips the tick if recording has already stopped, so a late update does not overwrite the
        // timer.
        if (activity.audioRecorder.isRecording) {
            updateRecordDurationText(duration)
        }
    }
}
