/*
 * Hosts the onboarding navigation graph and keeps a progress indicator in step with it. onCreate
 * inflates the layout and registers a destination listener that maps each step fragment to a
 * progress index from 0 to 5. Only then does it set the graph, passing the intro fragment's
 * arguments built from the name extra, so the first destination also updates the indicator. Each
 * time the window regains focus, immersive fullscreen flags are applied again.
 */
package ru.zalmevia.mobile.patient.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.Navigation
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.customViews.OnBoardingProgressView

class OnBoardingActivity : AppCompatActivity() {


    private lateinit var onBoardingProgressView: OnBoardingProgressView
    private lateinit var navController: NavController


    companion object {

        private const val EXTRA_NAME = "EXTRA_NAME"

        @JvmStatic
        fun createStartIntentNewTask(context: Context, name: String): Intent {
            return Intent(context, OnBoardingActivity::class.java)
                .putExtra(EXTRA_NAME, name)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }

        @JvmStatic
        fun createStartIntent(context: Context, name: String): Intent {
            return Intent(context, OnBoardingActivity::class.java)
                .putExtra(EXTRA_NAME, name)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_on_boarding)
        bindViews()

        navController = Navigation.findNavController(this, R.id.navHostFragment)
        // Destinations not listed below leave the indicator at the last step it was given.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            when(destination.id){
                R.id.onBoardingStepIntroFragment -> onBoardingProgressView.step = 0
                R.id.onBoardingStep1Fragment -> onBoardingProgressView.step = 1
                R.id.onBoardingStep2Fragment -> onBoardingProgressView.step = 2
                R.id.onBoardingStep3Fragment -> onBoardingProgressView.step = 3
                R.id.onBoardingStep4Fragment -> onBoardingProgressView.step = 4
                R.id.onBoardingStep5Fragment -> onBoardingProgressView.step = 5
            }
        }

        // A missing extra becomes an empty string rather than null before it reaches the intro
        // fragment.
        val name = intent.getStringExtra(EXTRA_NAME).orEmpty()
        navController.setGraph(
            navController.navInflater.inflate(R.navigation.on_boarding_graph),
            OnBoardingStepIntroFragment.createBundle(name)
        )
    }

    private fun bindViews() {
        onBoardingProgressView = findViewById(R.id.onBoardingProgressView)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The flags are reapplied each time focus returns, so fullscreen holds after focus has
        // moved away and back; sticky immersive mode lets bars that were swiped in hide again.
        if (hasFocus) {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }
}
