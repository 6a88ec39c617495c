/*
 * Handles the result of a Dexter permission request for the activity. On a grant it either starts
 * a device scan, if the search button was pressed, or fills the devices list. On a denial it shows
 * a dialog whose accept button opens the app settings. When a rationale is needed it shows the
 * same dialog type instead, and its buttons continue or cancel the pending request through the
 * token.
 */
package ru.zalmevia.mobile.patient.ktg.sonomed

import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import ru.zalmevia.mobile.patient.createrequest.AllowCallPermissionDialog
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.DeviceHelper

class SonomedLocationPermissionListener(private val activity: SonomedResearchActivity) : PermissionListener {

    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
        if (activity.searchWasPressed) {
            activity.scanLeDevice()
        } else {
            activity.initDevicesAdapter()
        }
    }

    override fun onPermissionDenied(response: PermissionDeniedResponse?) {
        // The true flag sets this dialog up for the denied case; cancel does nothing, leaving the
        // feature unavailable.
        AllowLocationBlePermissionDialog.getInstance(object :
            AllowLocationBlePermissionDialog.OnAcceptBtnClickListener {
            override fun onAcceptBtnClicked() {
                DeviceHelper.openAppSettings(activity)
            }

            override fun onCancelBtnClicked() {

            }

        }, true)
            .show(activity.supportFragmentManager, AllowCallPermissionDialog.TAG)
    }

    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
        AllowLocationBlePermissionDialog.getInstance(object :
            AllowLocationBlePermissionDialog.OnAcceptBtnClickListener {
            override fun onAcceptBtnClicked() {
                // The token is nullable, so a missing token makes both buttons just close the
                // dialog.
                token?.continuePermissionRequest()
            }

            override fun onCancelBtnClicked() {
                token?.cancelPermissionRequest()
            }

        }, false).show(activity.supportFragmentManager, AllowCallPermissionDialog.TAG)
    }

}
