/*
 * Starts a 100 ms circle scale animation for the volume value captured at construction.
 */
package ru.zalmevia.mobile.patient.createconsultationduty

internal class VolumeUpdatedRunnable(
    private val animateCircleRecord: RecordCircleAnimator,
    private val value: Float,
) : Runnable {
    override fun run() {
        animateCircleRecord(value, 100)
    }
}
