/*
 * Receives Dexter's permission request errors and forwards each non-null one to
 * AudioRecordPermissionErrorLogger; a null error is dropped.
 */
package ru.zalmevia.mobile.patient.createconsultationduty

import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequestErrorListener

internal object AudioRecordPermissionErrorHandler : PermissionRequestErrorListener {
    override fun onError(e: DexterError?) {
        e?.let { AudioRecordPermissionErrorLogger.onError(it) }
    }
}
