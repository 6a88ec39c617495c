/*
 * Logs errors from Dexter permission requests at debug level with the activity's TAG; nothing is
 * shown to the user.
 */
package ru.zalmevia.mobile.patient.createconsultationduty

import android.util.Log

import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequestErrorListener

internal object AudioVideoPermissionErrorLogger : PermissionRequestErrorListener {
    override fun onError(error: DexterError) {
        Log.d(CreateConsultationDutyActivity.TAG, "dexter error = $error")
    }
}
