/*
 * Final onboarding screen. Its single next label leaves onboarding by starting the main activity
 * and the profile data activity as one back stack, and then records an analytics event. The screen
 * is reached by next from step 4 or by skip from any earlier step.
 */
package ru.zalmevia.mobile.patient.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.TaskStackBuilder
import androidx.fragment.app.Fragment
import ru.zalmevia.mobile.patient.ActivityMain
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.profile.ActivityProfileData
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent

class OnBoardingStep5Fragment : Fragment() {

    private lateinit var textViewNext: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_on_boarding_step_5, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        // TaskStackBuilder starts both intents together, with profile data on top and the main
        // screen beneath it, so pressing Back from profile data returns to the main screen.
        textViewNext.setOnClickListener {
            val startIntentMain = ActivityMain.createIntentNewTask(requireActivity())
            val startIntentProfileData = ActivityProfileData.createStartIntentSingleTop(requireActivity())
            TaskStackBuilder.create(requireActivity())
                .addNextIntent(startIntentMain)
                .addNextIntent(startIntentProfileData)
                .startActivities()
            // The event is dispatched right after the activities are started, inside the same
            // click.
            PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.ON_BOARDING_GO_TO_APP_ON_BOARDING)
        }
    }

    private fun bindViews(view: View) {
        textViewNext = view.findViewById(R.id.textViewNext)
    }

}
