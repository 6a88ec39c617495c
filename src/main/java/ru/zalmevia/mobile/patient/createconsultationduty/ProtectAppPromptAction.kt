/*
 * Shows the add-to-protected-apps dialog once. A preference flag is checked and is set to true
 * right after showing, so later calls do nothing.
 */
package ru.zalmevia.mobile.patient.createconsultationduty

import ru.zalmevia.mobile.patient.bases.PSPreferences
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils

internal class ProtectAppPromptAction(private val activity: CreateConsultationDutyActivity) : () -> Unit {
    override fun invoke() {
        if (!PSPreferences.getAskedProtectAppPart2(activity)) {
            PSCommonUtils.showDialogAddAppToProtected(activity)
            PSPreferences.setAskedProtectAppPart2(activity, true)
        }
    }
}
