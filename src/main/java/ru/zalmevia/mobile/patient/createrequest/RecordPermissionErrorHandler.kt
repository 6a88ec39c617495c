/*
 * Error listener for the microphone permission check started by StartRecordClickListener. It
 * accepts a nullable DexterError.
 */
package ru.zalmevia.mobile.patient.createrequest

import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequestErrorListener

object RecordPermissionErrorHandler : PermissionRequestErrorListener {
    override fun onError(error: DexterError?) {
        RecordPermissionErrorLogger
    }

}
