/*
 * Animates the record circle toward one volume sample over a fixed 100 ms.
 */
package ru.zalmevia.mobile.patient.createrequest

class VolumeUpdateTask(
    private val animateCircleRecord: AnimateRecordCircleAction,
    private val value: Float
) : Runnable {
    override fun run() {
        animateCircleRecord(value, 100)
    }
}
