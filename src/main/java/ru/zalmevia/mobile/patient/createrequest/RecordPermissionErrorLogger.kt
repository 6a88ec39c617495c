/*
 * Logs Dexter permission errors at debug level under the create-request activity's tag, mirroring
 * CheckPermissionErrorLogger.
 */
package ru.zalmevia.mobile.patient.createrequest

import android.util.Log
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequestErrorListener

object RecordPermissionErrorLogger : PermissionRequestErrorListener {
    override fun onError(error: DexterError) {
        Log.d(CreateRequestActivity.TAG, "dexter error = $error")
    }

}
