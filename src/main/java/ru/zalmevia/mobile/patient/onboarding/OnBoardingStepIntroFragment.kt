/*
 * First onboarding screen. It greets the user by the name passed in its arguments, draws the title
 * with a colour gradient, bolds one phrase of the message, and offers next to step 1 or skip to
 * step 5. The activity supplies the name through createBundle when it sets the graph.
 * onViewCreated binds the views before the title, message and listeners use them. Only the next
 * tap is reported to analytics.
 */
package ru.zalmevia.mobile.patient.onboarding

import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent

class OnBoardingStepIntroFragment : Fragment() {


    private lateinit var textViewTitle: TextView
    private lateinit var textViewMessage: TextView
    private lateinit var textViewNext: TextView
    private lateinit var textViewSkip: TextView
    private lateinit var navController: NavController


    companion object {

        private const val ARG_NAME = "ARG_NAME"

        /**
         * Builds the arguments for this fragment as the graph's start destination; onViewCreated
         * reads them back under the same key.
         */
        fun createBundle(name: String): Bundle {
            return Bundle().apply {
                putString(ARG_NAME, name)
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_on_boarding_step_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        navController = Navigation.findNavController(requireActivity(), R.id.navHostFragment)

        // This is null when the arguments or the key are missing, and it is passed on unchanged to
        // initTitle.
        val intent = arguments?.getString(ARG_NAME)
        initTitle(textViewTitle, intent)
        textViewMessage.text = getFormattedMessageText()
        textViewNext.setOnClickListener {
            navController.navigate(R.id.action_onBoardingStepIntroFragment_to_onBoardingStep1Fragment)
            PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.ON_BOARDING_GO_ON_BOARDING)
        }
        textViewSkip.paintFlags = textViewSkip.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        textViewSkip.setOnClickListener { navController.navigate(R.id.action_onBoardingStepIntroFragment_to_onBoardingStep5Fragment) }
    }

    private fun bindViews(view: View) {
        textViewTitle = view.findViewById(R.id.textViewTitle)
        textViewMessage = view.findViewById(R.id.textViewMessage)
        textViewNext = view.findViewById(R.id.textViewNext)
        textViewSkip = view.findViewById(R.id.textViewSkip)
    }

    /**
     * Builds the message with one bold range. For example, if the main text is "Hello dear friend"
     * and the bold text is "dear", indexOf gives 6 and the span covers 6 to 10.
     * INCLUSIVE_INCLUSIVE would extend the bold to text inserted at either edge.
     */
    private fun getFormattedMessageText(): Spannable {
        val mainMessage = getString(R.string.on_boarding_intro_message)
        val boldMessage = getString(R.string.on_boarding_intro_message_bold)
        // The bold string must appear inside the main message in every translation. The span
        // starts at its first occurrence and ends after the bold string's own length.
        val startIndexBold = mainMessage.indexOf(boldMessage)
        val endIndexBold = startIndexBold + boldMessage.length
        val spannable = SpannableStringBuilder(mainMessage)
        spannable.setSpan(
            StyleSpan(Typeface.BOLD),
            startIndexBold,
            endIndexBold,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        return spannable
    }

    private fun initTitle(textView: TextView, name: String?) {
        // The name fills the title's format argument. The full formatted text is set and measured
        // here, so the gradient width matches what is shown.
        val fullText = getString(R.string.on_boarding_intro_title, name)
        textView.text = fullText
        // The gradient runs from point 0,0 to the measured title width and the text size. For
        // example, a width of 300 and a size of 48 give a gradient from 0,0 to 300,48. CLAMP
        // paints the end colours outside that range.
        val textShader: Shader = LinearGradient(
            0f, 0f,
            textView.paint.measureText(fullText),
            textView.textSize,
            resources.getColor(R.color.onBoardingIntroTitleColorFrom),
            resources.getColor(R.color.onBoardingIntroTitleColorTo),
            Shader.TileMode.CLAMP
        )
        // Setting the shader on the TextView's own paint colours every glyph it draws with the
        // gradient instead of its plain text colour.
        textView.paint.shader = textShader
    }
}
