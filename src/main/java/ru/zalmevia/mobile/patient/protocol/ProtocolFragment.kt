/*
 * Shows the protocol of one consultation, with its anamnesis, possible diseases, recommendation
 * and notes, plus an optional card about medical tests. newInstance puts the report into arguments
 * and onCreate injects the view-model factory. onViewCreated then reads the report, binds a
 * ProtocolViewModel and renders each state it emits. Swipe-to-refresh calls viewModel.onRefresh,
 * and the request id goes to viewModel.onCreate last, after the observer and listeners are
 * attached.
 */
package ru.zalmevia.mobile.patient.protocol

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import javax.inject.Inject
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.ConsultationReport
import ru.zalmevia.mobile.patient.createconsultationduty.Duty
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.TypefaceSpan2
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.IntentHelper
import ru.zalmevia.mobile.patient.ui.common.AppViewModelFactory

class ProtocolFragment : Fragment() {

    /**
     * The application component fills this in onCreate, and it must be set before onViewCreated
     * builds the view model.
     */
    @Inject
    lateinit var viewModelFactory: AppViewModelFactory
    private lateinit var viewModel: ProtocolViewModel

    companion object {

        /**
         * Key under which newInstance stores the report and onViewCreated reads it back.
         */
        private const val ARG_REPORT = "ARG_CONSULTATION_REPORT"
        /**
         * Opened through IntentHelper when the medical tests card is tapped.
         */
        private const val MEDICAL_ANALYSIS_LINK = "https://www.telemed.example/analysis/#analysis"

        @JvmStatic
        fun newInstance(report: ConsultationReport): ProtocolFragment {
            val args = Bundle()
            args.putSerializable(ARG_REPORT, report)

            val fragment = ProtocolFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PSApplication.getApplicationComponent().inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_protocol, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The report comes only from arguments, so the fragment must be built through newInstance.
        val report = arguments?.getSerializable(ARG_REPORT) as ConsultationReport

        // The view model is scoped to this fragment, so it and its state outlive a rebuilt view.
        // Observing with viewLifecycleOwner stops updates once the view is destroyed.
        viewModel = ViewModelProvider(this, viewModelFactory).get(ProtocolViewModel::class.java)
        viewModel.protocolViewState.observe(viewLifecycleOwner, Observer { state ->
            if (state == null) return@Observer

            // Each state field is nullable and is applied only when present, so one state can
            // change part of the screen and leave the rest as it was.
            state.loading?.let {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = if (it)
                    View.VISIBLE else View.GONE
            }

            state.refreshing?.let {
                // The value is written only when it differs from the widget's current one, so the
                // refresh indicator gets no redundant set.
                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing != it)
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = it
            }

            state.content?.let {
                requireView().findViewById<NestedScrollView>(R.id.viewContent).visibility = if (it)
                    View.VISIBLE else View.GONE
            }

            state.protocol?.let { protocol ->
                if (protocol.anamnesis.isNullOrBlank()) {
                    requireView().findViewById<TextView>(R.id.textViewAnamnesisTitle).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.textViewAnamnesisValue).visibility = View.GONE
                    requireView().findViewById<View>(R.id.viewDividerAnamnesis).visibility = View.GONE
                } else {
                    requireView().findViewById<TextView>(R.id.textViewAnamnesisValue).text = protocol.anamnesis
                    requireView().findViewById<TextView>(R.id.textViewAnamnesisTitle).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.textViewAnamnesisValue).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.viewDividerAnamnesis).visibility = View.VISIBLE
                }

                if (protocol.mkB10s == null || protocol.mkB10s.isEmpty()) {
                    requireView().findViewById<LinearLayout>(R.id.viewPossibleDiseases).visibility = View.GONE
                    requireView().findViewById<View>(R.id.viewDividerPossibleDiseases).visibility = View.GONE
                } else {
                    // The container is cleared first so that a repeated protocol state replaces
                    // the rows instead of adding a second copy.
                    requireView().findViewById<LinearLayout>(R.id.viewPossibleDiseasesContainer).removeAllViews()
                    // Each entry gets one inflated row showing its name. The container is passed
                    // only for layout params, and the row is added explicitly.
                    protocol.mkB10s.forEach {
                        val itemView =
                            layoutInflater.inflate(R.layout.item_protocol_possible_diesease, requireView().findViewById(R.id.viewPossibleDiseasesContainer), false) as TextView
                        itemView.text = it.name

                        requireView().findViewById<LinearLayout>(R.id.viewPossibleDiseasesContainer).addView(itemView)
                    }
                    requireView().findViewById<LinearLayout>(R.id.viewPossibleDiseases).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.viewDividerPossibleDiseases).visibility = View.VISIBLE
                }

                // The recommendation is set on every protocol state, without the empty check the
                // other sections use.
                requireView().findViewById<TextView>(R.id.textViewRecommendation).text = protocol.recommendation

                // Notes follow the same blank rule as the anamnesis but hide the whole card.
                if (protocol.notes.isNullOrBlank()) {
                    requireView().findViewById<CardView>(R.id.cardViewNotes).visibility = View.GONE
                } else {
                    requireView().findViewById<TextView>(R.id.textViewNotes).text = protocol.notes
                    requireView().findViewById<CardView>(R.id.cardViewNotes).visibility = View.VISIBLE
                }
            }
        })

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(R.color.colorAccent)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            viewModel.onRefresh()
        }

        // The medical tests block is set up only when the application flag is on; otherwise its
        // views keep their layout defaults.
        val isShowMedicalTestInfo = PSApplication.getInstance().isShowMedicalTestsInfo;
        if (isShowMedicalTestInfo) {
            requireView().findViewById<TextView>(R.id.textViewMedialTestsDiscount).text = createMedicalTestsDiscountText()
            requireView().findViewById<CardView>(R.id.cardViewMedicalTests).setOnClickListener {
                IntentHelper.openUrl(requireActivity(), MEDICAL_ANALYSIS_LINK)
            }

            // Technical support consultations hide both the info text and the medical tests card.
            if (report.Request.duty == Duty.TECH_SUPPORT) {
                requireView().findViewById<TextView>(R.id.textViewInfo).visibility = View.GONE
                requireView().findViewById<CardView>(R.id.cardViewMedicalTests).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.textViewInfo).visibility = View.VISIBLE
                requireView().findViewById<CardView>(R.id.cardViewMedicalTests).visibility = View.VISIBLE
            }
        }

        // Starts loading for this consultation's request id, after the observer is registered so
        // the resulting states get rendered.
        viewModel.onCreate(report.Request.Id)
    }

    /**
     * Builds the discount text with the span substring in bold and 1.6 times larger. start is the
     * first index of the substring, and end is one past the last occurrence of its final character
     * anywhere in the text. For text "Save 20% now" and span "20%", start is 5 and end is 8.
     */
    private fun createMedicalTestsDiscountText(): Spannable {
        val text = resources.getString(R.string.protocol_medical_analysis_discount)
        val bold = resources.getString(R.string.protocol_medical_analysis_discount_span)
        val start = text.indexOf(bold)
        val end = text.lastIndexOf(bold.last()) + 1
        val boldFont = ResourcesCompat.getFont(requireActivity(), R.font.muller_bold)
        val boldSpan = TypefaceSpan2(boldFont)
        val sizeSpan = RelativeSizeSpan(1.6f)

        val result: Spannable = SpannableStringBuilder(text)
        // INCLUSIVE_INCLUSIVE makes both spans grow over characters inserted at either edge.
        result.setSpan(boldSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        result.setSpan(sizeSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

        return result
    }
}
