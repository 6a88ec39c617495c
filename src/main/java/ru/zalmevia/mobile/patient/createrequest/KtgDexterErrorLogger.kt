/*
 * Writes each Dexter permission error to the debug log under the create-request activity's tag.
 */
package ru.zalmevia.mobile.patient.createrequest

import android.util.Log
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequestErrorListener

internal object KtgDexterErrorLogger : PermissionRequestErrorListener {
    override fun onError(error: DexterError) {
        Log.d(CreateRequestActivity.TAG, "dexter error = $error")
    }
}
