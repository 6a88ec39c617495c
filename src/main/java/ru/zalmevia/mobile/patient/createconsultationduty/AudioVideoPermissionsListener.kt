/*
 * Reacts to the result of a multi-permission Dexter request on the consultation screen. When any
 * permission is permanently denied, a dialog offers to open the app settings, and protectAppPrompt
 * runs afterwards in every case. When Dexter asks for a rationale, a dialog has the user continue
 * or cancel the pending request through its token.
 */
package ru.zalmevia.mobile.patient.createconsultationduty

import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import ru.zalmevia.mobile.patient.createrequest.AllowCallPermissionDialog
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.DeviceHelper

internal class AudioVideoPermissionsListener(
    private val activity: CreateConsultationDutyActivity,
    private val protectAppPrompt: ProtectAppPromptAction,
) : MultiplePermissionsListener {
    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
        if (report.isAnyPermissionPermanentlyDenied) {
            AllowCallPermissionDialog.getInstance(object : AllowCallPermissionDialog.OnAcceptBtnClickListener {
                override fun onAcceptBtnClicked() {
                    DeviceHelper.openAppSettings(activity)
                }

                override fun onCancelBtnClicked() {

                }
            }, true).show(activity.supportFragmentManager, AllowCallPermissionDialog.TAG)
        }

        // This runs whether or not the permissions were granted, even while the settings dialog is
        // still on screen.
        protectAppPrompt()
    }

    override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>, token: PermissionToken) {
        // The dialog is made non-cancelable, so back or an outside tap cannot close it. The user
        // must pick a button, and that choice resolves the token.
        AllowCallPermissionDialog.getInstance(object : AllowCallPermissionDialog.OnAcceptBtnClickListener {
            override fun onAcceptBtnClicked() {
                token.continuePermissionRequest()
            }

            override fun onCancelBtnClicked() {
                token.cancelPermissionRequest()
            }
        }, false).apply { isCancelable = false }
            .show(activity.supportFragmentManager, AllowCallPermissionDialog.TAG)
    }
}
