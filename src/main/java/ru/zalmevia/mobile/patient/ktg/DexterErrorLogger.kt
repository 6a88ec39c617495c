/*
 * Writes each Dexter permission-request error to the debug log under ChooseKtgDeviceActivity's
 * tag, without rethrowing it or handling it further.
 */
package ru.zalmevia.mobile.patient.ktg

import android.util.Log

import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequestErrorListener

internal object DexterErrorLogger : PermissionRequestErrorListener {
    override fun onError(error: DexterError) {
        Log.d(ChooseKtgDeviceActivity.TAG, "dexter error = $error")
    }
}
