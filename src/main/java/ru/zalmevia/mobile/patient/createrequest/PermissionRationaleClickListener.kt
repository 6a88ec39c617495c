/*
 * Connects the rationale dialog's buttons to Dexter's pending token: accept resumes the permission
 * request and cancel abandons it.
 */
package ru.zalmevia.mobile.patient.createrequest

import com.karumi.dexter.PermissionToken

class PermissionRationaleClickListener(private val token: PermissionToken) :
    AllowCallPermissionDialog.OnAcceptBtnClickListener {
    override fun onAcceptBtnClicked() {
        token.continuePermissionRequest()
    }

    override fun onCancelBtnClicked() {
        token.cancelPermissionRequest()
    }

}
