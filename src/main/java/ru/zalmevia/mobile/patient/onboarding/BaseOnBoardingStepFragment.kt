/*
 * Shared behaviour for the onboarding steps that only move forward or skip. Each subclass supplies
 * a layout and two navigation action ids, and this class inflates the layout, finds the next and
 * skip labels, and makes each one navigate by its action. The navigation controller is looked up
 * through the activity, so the hosting activity must contain R.id.navHostFragment.
 */
package ru.zalmevia.mobile.patient.onboarding

import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import ru.zalmevia.mobile.patient.R

abstract class BaseOnBoardingStepFragment : Fragment() {

    /**
     * The inflated layout must contain views with ids textViewNext and textViewSkip, because
     * bindViews looks both up.
     */
    @get:LayoutRes
    protected abstract val layoutRes: Int

    @get:IdRes
    protected abstract val nextActionId: Int

    @get:IdRes
    protected abstract val skipActionId: Int


    private lateinit var textViewNext: TextView
    private lateinit var textViewSkip: TextView
    private lateinit var navController: NavController

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layoutRes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        navController = Navigation.findNavController(requireActivity(), R.id.navHostFragment)
        textViewNext.setOnClickListener { navController.navigate(nextActionId) }
        // The underline flag is OR-ed into the existing paint flags, so flags the layout already
        // set stay on.
        textViewSkip.paintFlags = textViewSkip.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        textViewSkip.setOnClickListener { navController.navigate(skipActionId) }
    }

    private fun bindViews(view: View) {
        textViewNext = view.findViewById(R.id.textViewNext)
        textViewSkip = view.findViewById(R.id.textViewSkip)
    }

}
