/*
 * Writes each Dexter permission request error to the debug log under the activity's TAG, without
 * any other handling.
 */
package ru.zalmevia.mobile.patient.createconsultationduty

import android.util.Log

import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequestErrorListener

internal object AudioRecordPermissionErrorLogger : PermissionRequestErrorListener {
    override fun onError(error: DexterError) {
        Log.d(CreateConsultationDutyActivity.TAG, "dexter error = $error")
    }
}
