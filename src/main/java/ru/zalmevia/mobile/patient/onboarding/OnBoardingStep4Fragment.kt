/*
 * Configures the fourth onboarding step. Next and skip are both the action to step 5, so either
 * label leads to the final screen.
 */
package ru.zalmevia.mobile.patient.onboarding

import ru.zalmevia.mobile.patient.R

class OnBoardingStep4Fragment : BaseOnBoardingStepFragment() {

    override val layoutRes: Int
            get() = R.layout.fragment_on_boarding_step_4

    override val nextActionId: Int
            get() = R.id.action_onBoardingStep4Fragment_to_onBoardingStep5Fragment

    override val skipActionId: Int
            get() = R.id.action_onBoardingStep4Fragment_to_onBoardingStep5Fragment

}
