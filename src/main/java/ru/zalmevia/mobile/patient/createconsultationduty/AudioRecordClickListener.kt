/*
 * Handles a tap on the record control by asking for the microphone permission through Dexter and,
 * once it is granted, starting the activity's audioRecorder and swapping the input row for the
 * recording bar. A rationale request is simply continued, so the system prompt appears again
 * without any explanation. A denial leaves the screen unchanged, and request errors go to
 * AudioRecordPermissionErrorHandler.
 */
package ru.zalmevia.mobile.patient.createconsultationduty

import android.Manifest
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import ru.zalmevia.mobile.patient.R

internal class AudioRecordClickListener(private val activity: CreateConsultationDutyActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        Dexter
            .withActivity(activity)
            .withPermission(Manifest.permission.RECORD_AUDIO)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                    activity.audioRecorder.start(activity)

                    // The record and attach buttons and their dividers are hidden, so neither can
                    // be tapped again while the recording bar is shown in their place.
                    activity.findViewById<ImageView>(R.id.startRecordAudio).visibility = View.GONE
                    activity.findViewById<View>(R.id.recordAudioDivider).visibility = View.GONE
                    activity.findViewById<ImageView>(R.id.attach).visibility = View.GONE
                    activity.findViewById<View>(R.id.attachDivider).visibility = View.GONE
                    activity.findViewById<LinearLayout>(R.id.recordBar).visibility = View.VISIBLE
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest?,
                    token: PermissionToken?
                ) {
                    token?.continuePermissionRequest()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                    /*nothing to do*/
                }
            })
            .withErrorListener(AudioRecordPermissionErrorHandler)
            .check()
    }
}
