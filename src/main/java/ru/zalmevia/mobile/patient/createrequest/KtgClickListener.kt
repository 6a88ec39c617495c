/*
 * Handles taps on the examination control. When the activity holds examination info, it asks
 * Dexter for external-storage write permission and sends the outcome to KtgPermissionListener and
 * errors to KtgDexterErrorHandler.
 */
package ru.zalmevia.mobile.patient.createrequest

import android.Manifest
import android.view.View
import com.karumi.dexter.Dexter

internal class KtgClickListener(val activity: CreateRequestActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.examination?.let { info ->
            Dexter.withActivity(activity)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(KtgPermissionListener(info, this))
                .withErrorListener(KtgDexterErrorHandler)
                .check()
        }
    }
}
