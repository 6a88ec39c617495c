/*
 * Shows the "add app to protected" prompt only while a stored preference flag is unset.
 */
package ru.zalmevia.mobile.patient.createrequest

import ru.zalmevia.mobile.patient.bases.PSPreferences
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils

// Один раз предлагаем добавить приложение в защищённые
class ShowProtectAppDialogAction(private val activity: CreateRequestActivity) : () -> Unit {
    override fun invoke() {
        if (!PSPreferences.getAskedProtectAppPart2(activity)) {
            PSCommonUtils.showDialogAddAppToProtected(activity)
            // The flag is set as soon as the dialog is shown, whatever the user chooses, so the
            // prompt is not repeated.
            PSPreferences.setAskedProtectAppPart2(activity, true)
        }
    }
}
