/*
 * Configures the second onboarding step with its own layout, a next action to step 3 and a skip
 * action straight to step 5.
 */
package ru.zalmevia.mobile.patient.onboarding

import ru.zalmevia.mobile.patient.R

class OnBoardingStep2Fragment : BaseOnBoardingStepFragment() {

    override val layoutRes: Int
            get() = R.layout.fragment_on_boarding_step_2

    override val nextActionId: Int
            get() = R.id.action_onBoardingStep2Fragment_to_onBoardingStep3Fragment

    override val skipActionId: Int
            get() = R.id.action_onBoardingStep2Fragment_to_onBoardingStep5Fragment

}
