/*
 * Reacts to a multi-permission check. If any permission is permanently denied, it offers a dialog
 * that opens app settings. The protect-app prompt then runs after every check, whatever the
 * result.
 */
package ru.zalmevia.mobile.patient.createrequest

import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

class CheckAudioVideoPermissionsListener(
    private val activity: CreateRequestActivity,
    private val showDialogAddAppToProtected: ShowProtectAppDialogAction
) :
    MultiplePermissionsListener {
    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
        if (report.isAnyPermissionPermanentlyDenied) {
            AllowCallPermissionDialog.getInstance(OpenAppSettingsClickListener(activity), true)
                .show(activity.supportFragmentManager, AllowCallPermissionDialog.TAG)
        }
        // This runs after the settings dialog is shown, not after it is closed.
        showDialogAddAppToProtected.invoke()
    }

    override fun onPermissionRationaleShouldBeShown(
        permissions: MutableList<PermissionRequest>,
        token: PermissionToken
    ) {
        // The dialog cannot be cancelled, so the pending request is only resolved through its
        // buttons, which continue or cancel it via the token.
        AllowCallPermissionDialog.getInstance(PermissionRationaleClickListener(token), false)
            .apply { isCancelable = false }
            .show(activity.supportFragmentManager, AllowCallPermissionDialog.TAG)
    }

}
