/*
 * Handles the microphone permission result for recording. When the permission is granted, it
 * starts the recorder and swaps the attach and record controls for the recording bar. A denial
 * does nothing.
 */
package ru.zalmevia.mobile.patient.createrequest

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import ru.zalmevia.mobile.patient.R

class AudioPermissionListener(private val activity: CreateRequestActivity) : PermissionListener {

    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
        // The recorder is started before the views change, so the bar only appears once recording
        // has been requested.
        activity.audioRecorder.start(activity)
        //TODO: вынести в Activity как поля private lateinit var и сделать свои инстансы для переключения видимости
        activity.findViewById<ImageView>(R.id.startRecordAudio).visibility = View.GONE
        activity.findViewById<View>(R.id.recordAudioDivider).visibility = View.GONE
        activity.findViewById<ImageView>(R.id.attach).visibility = View.GONE
        activity.findViewById<View>(R.id.attachDivider).visibility = View.GONE
        activity.findViewById<LinearLayout>(R.id.recordBar).visibility = View.VISIBLE
    }

    override fun onPermissionDenied(response: PermissionDeniedResponse?) {}

    override fun onPermissionRationaleShouldBeShown(
        permission: PermissionRequest?,
        token: PermissionToken?
    ) {
        // No explanation is shown here, so the request simply goes on to the system prompt again.
        token?.continuePermissionRequest()
    }
}
