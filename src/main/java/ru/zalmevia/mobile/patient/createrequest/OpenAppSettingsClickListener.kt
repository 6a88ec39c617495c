/*
 * Accept button handler for the permanently-denied dialog: it sends the user to this app's system
 * settings page. Cancel is deliberately left empty.
 */
package ru.zalmevia.mobile.patient.createrequest

import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.DeviceHelper

class OpenAppSettingsClickListener(private val activity: CreateRequestActivity) :
    AllowCallPermissionDialog.OnAcceptBtnClickListener {
    override fun onAcceptBtnClicked() {
        DeviceHelper.openAppSettings(activity)
    }

    override fun onCancelBtnClicked() {
        // do nothing
    }

}
