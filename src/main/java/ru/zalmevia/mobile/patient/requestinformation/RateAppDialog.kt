/*
 * Shows a modal app-rating dialog that the user can leave only through the not-now or rate
 * buttons. Each button stores the next time the dialog may appear. isShouldShowNow compares that
 * stored time with the current time to decide whether to show the dialog. The rating bar updates
 * currentRating, which enables the rate button and, for ratings above 3, sends the user to the
 * store page.
 */
package ru.zalmevia.mobile.patient.requestinformation

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import java.util.Calendar
import java.util.Date

import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSPreferences
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent
import ru.zalmevia.mobile.patient.ui.consultationrating.ConsultationRatingBar

class RateAppDialog : DialogFragment() {

    /**
     * The last value reported by the rating bar, which is 0 until the bar reports a change.
     */
    private var currentRating = 0

    /**
     * Set through setOnAction and run only when the rate button is pressed, before the analytics
     * and preference writes.
     */
    private var onAction: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity(), R.style.BaseDialogTheme)
        // Both the dialog flag and the fragment flag are cleared, so neither an outside tap nor
        // the back press closes the dialog.
        dialog.setCanceledOnTouchOutside(false)
        isCancelable = false
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_rate_app, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        PSApplication.getInstance().analyticsHelperInstance.dispatchEvent(AnalyticsEvent.RATING_POPUP)
        // Not now postpones the next showing by two weeks from the current moment.
        requireView().findViewById<TextView>(R.id.notNow).setOnClickListener {
            PSApplication.getInstance().analyticsHelperInstance.dispatchEvent(AnalyticsEvent.RATING_POPUP_LATER)
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.WEEK_OF_YEAR, 2)
            PSPreferences.setNextDateShowRateAppDialog(requireContext(), calendar.timeInMillis)
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.rate).setOnClickListener {
            onAction?.invoke()
            PSApplication.getInstance().analyticsHelperInstance.dispatchEventWithParams(
                AnalyticsEvent.RATING_POPUP_RESULT, hashMapOf("rating" to currentRating)
            )
            // Rate postpones the next showing by four calendar months, whatever rating was chosen.
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.MONTH, 4)
            PSPreferences.setNextDateShowRateAppDialog(requireContext(), calendar.timeInMillis)
            // A rating of 4 opens the store page, while a rating of 3 only saves the date and
            // closes the dialog.
            if (currentRating > 3) {
                val appPackageName = requireActivity().packageName
                try {

                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse("market://details?id=${appPackageName}")
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    // Reached when no app handles the market scheme, so the store web page opens
                    // instead.
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/details?id=${appPackageName}"
                            )
                        )
                    )
                }
            }
            dismiss()
        }
        // A rating of at least 1 enables the rate button in the active colour, and a rating below
        // 1 disables it and greys it out.
        requireView().findViewById<ConsultationRatingBar>(R.id.appRatingBar).setOnRatingChange { rate ->
            currentRating = rate
            if (rate >= 1) {
                requireView().findViewById<TextView>(R.id.rate).isEnabled = true
                requireView().findViewById<TextView>(R.id.rate).setTextColor(ContextCompat.getColor(requireContext(), R.color.main_blue_color_2))
            } else {
                requireView().findViewById<TextView>(R.id.rate).isEnabled = false
                requireView().findViewById<TextView>(R.id.rate).setTextColor(ContextCompat.getColor(requireContext(), R.color.support_light_gray))
            }
        }
    }

    /**
     * Returns this, so the call can be chained after newInstance.
     */
    fun setOnAction(onAction: () -> Unit): RateAppDialog {
        this.onAction = onAction
        return this
    }

    companion object {
        @JvmStatic
        val TAG: String = RateAppDialog::class.java.simpleName

        @JvmStatic
        fun newInstance(): RateAppDialog {
            return RateAppDialog()
        }

        /**
         * A stored value of -1 means the dialog shows now, and any other stored time shows it once
         * the current time is equal to or later than that time.
         */
        @JvmStatic
        fun isShouldShowNow(context: Context): Boolean {
            val nextDate = PSPreferences.getNextDateShowRateAppDialog(context)
            return if (nextDate == null || nextDate.compareTo(-1) != 0) {
                val currentDate = Date()
                val date = Date(nextDate)
                currentDate >= date
            } else true
        }
    }
}
