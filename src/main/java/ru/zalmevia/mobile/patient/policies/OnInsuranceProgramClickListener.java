/*
 * Callbacks from a policy list row: one for its description area and one for its activate button.
 */
package ru.zalmevia.mobile.patient.policies;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.policy.PolicyModel;

public interface OnInsuranceProgramClickListener {

    void onDescriptionClick(PolicyModel program);

    void onActivateClick(PolicyModel policy);
}
