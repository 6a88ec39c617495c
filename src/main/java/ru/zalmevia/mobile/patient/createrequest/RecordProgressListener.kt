/*
 * Receives volume and duration callbacks from the recorder and posts each one to the UI thread,
 * since both update views. Volume drives the circle animation, and duration drives the timer text.
 */
package ru.zalmevia.mobile.patient.createrequest

import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSAudioRecorder

class RecordProgressListener(
    private val activity: CreateRequestActivity,
    private val animateCircleRecord: AnimateRecordCircleAction,
    private val updateRecordDurationText: UpdateRecordDurationAction
) : PSAudioRecorder.RecordListener {
    override fun volumeUpdated(value: Float) {
        activity.runOnUiThread(VolumeUpdateTask(animateCircleRecord, value))
    }

    override fun durationUpdated(duration: Int) {
        activity.runOnUiThread(DurationUpdateTask(activity, updateRecordDurationText, duration))
    }

}
