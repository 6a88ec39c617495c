/*
 * Shows a duration in the timer text, but only while audioRecorder is still recording, so updates
 * arriving after a stop are ignored.
 */
package ru.zalmevia.mobile.patient.createconsultationduty

internal class DurationUpdatedRunnable(
    private val activity: CreateConsultationDutyActivity,
    private val updateRecordDurationText: RecordDurationTextUpdater,
    private val duration: Int,
) : Runnable {
    override fun run() {
        if (activity.audioRecorder.isRecording) {
            updateRecordDurationText(duration)
        }
    }
}
