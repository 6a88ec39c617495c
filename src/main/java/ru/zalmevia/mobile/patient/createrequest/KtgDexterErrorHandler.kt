/*
 * Forwards non-null Dexter permission request errors to KtgDexterErrorLogger and drops null ones.
 */
package ru.zalmevia.mobile.patient.createrequest

import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequestErrorListener

internal object KtgDexterErrorHandler : PermissionRequestErrorListener {
    override fun onError(e: DexterError?) {
        if (e != null) {
            KtgDexterErrorLogger.onError(e)
        }
    }
}
