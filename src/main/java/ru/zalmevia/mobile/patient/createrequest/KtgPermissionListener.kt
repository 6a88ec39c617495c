/*
 * Reacts to the outcome of the storage permission request started by KtgClickListener. When
 * permission is granted, it opens ActivityExamination with the examination info and the click
 * listener's activity, passing false.
 */
package ru.zalmevia.mobile.patient.createrequest

import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.MedicalResearchInfo
import ru.zalmevia.mobile.patient.ktg.ActivityExamination

class KtgPermissionListener internal constructor(private val info: MedicalResearchInfo, private val clickListener: KtgClickListener) : PermissionListener {
    override fun onPermissionGranted(response: PermissionGrantedResponse) {
        ActivityExamination.showActivity(clickListener.activity, info, false)
    }

    /**
     * Denial takes no action, so the current screen stays as it is.
     */
    override fun onPermissionDenied(response: PermissionDeniedResponse) {
    }

    override fun onPermissionRationaleShouldBeShown(
            permission: PermissionRequest,
            token: PermissionToken?
    ) {
        // Continues the request without showing a rationale, and a null token is skipped.
        token?.continuePermissionRequest()
    }
}
