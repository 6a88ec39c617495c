/*
 * Record button click: asks Dexter for the microphone permission. AudioPermissionListener starts
 * recording on grant, and RecordPermissionErrorHandler receives request errors.
 */
package ru.zalmevia.mobile.patient.createrequest

import android.Manifest
import android.view.View
import com.karumi.dexter.Dexter

class StartRecordClickListener(private val activity: CreateRequestActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        Dexter.withActivity(activity)
                .withPermission(Manifest.permission.RECORD_AUDIO)
                .withListener(AudioPermissionListener(activity))
                .withErrorListener(RecordPermissionErrorHandler)
                .check()
    }
}
