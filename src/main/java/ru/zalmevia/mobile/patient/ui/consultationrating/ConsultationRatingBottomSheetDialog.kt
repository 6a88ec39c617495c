/*
 * Shows a full-height bottom sheet where a patient rates a consultation with two rating bars,
 * free-text feedback, selectable properties and an optional share choice. Every user action is
 * forwarded to ConsultationRatingViewModel, and the view is redrawn only from its viewState
 * stream. In that stream each nullable field is applied only when non-null. The dialog must be
 * built with newInstance so onViewCreated can read the consultation id, subscribe to state, wire
 * the controls and then call viewModel.onCreate. The keyboard helper started when the dialog is
 * shown, and the state subscription, are both released in onDestroyView.
 */
package ru.zalmevia.mobile.patient.ui.consultationrating

import android.app.Dialog
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.ui.common.AppProgressDialog
import ru.zalmevia.mobile.patient.ui.common.AppViewModelFactory
import ru.zalmevia.mobile.patient.ui.common.KeyboardHeightHelper

/**
 * Callers may chain setOnRatingFinished and setOnDismissed after newInstance to be told when the
 * rating completes and when the sheet closes itself.
 */
class ConsultationRatingBottomSheetDialog : BottomSheetDialogFragment() {
    companion object {
        @JvmStatic
        val TAG: String = ConsultationRatingBottomSheetDialog::class.java.simpleName
        private const val ARG_CONSULTATION_ID = "ARG_CONSULTATION_ID"

        /**
         * Base bottom padding of the rating view in dp, converted to pixels when the dialog is
         * shown; at density 2.0 it becomes 96 px.
         */
        private const val VIEW_RATING_PADDING_BOTTOM = 48f

        @JvmStatic
        fun newInstance(consultationId: Long): ConsultationRatingBottomSheetDialog {
            val args = Bundle()
            args.putLong(ARG_CONSULTATION_ID, consultationId)
            val fragment = ConsultationRatingBottomSheetDialog()
            fragment.arguments = args
            return fragment
        }
    }

    @Inject
    lateinit var viewModelFactory: AppViewModelFactory
    /**
     * Holds the viewState subscription; it is cleared rather than disposed in onDestroyView, so a
     * later view can add to it again.
     */
    private val disposables = CompositeDisposable()
    private lateinit var viewModel: ConsultationRatingViewModel
    private lateinit var progressDialog: AppProgressDialog
    private lateinit var consultationRatingPropertyAdapter: ConsultationRatingPropertyAdapter
    /**
     * Created each time the dialog is shown and released in onDestroyView, because its callback
     * calls requireView.
     */
    private var keyboardHeightHelper: KeyboardHeightHelper? = null
    /**
     * Both callbacks are set through the chaining setters and called only from renderState.
     */
    private var onRatingFinished: (() -> Unit)? = null
    private var onDismissed: (() -> Unit)? = null

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogConsultationRating
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must happen here, before onViewCreated uses viewModelFactory, or the lateinit
        // field would be unset.
        PSApplication.getApplicationComponent().inject(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val d = super.onCreateDialog(savedInstanceState)

        // The show listener runs once the sheet view exists, so design_bottom_sheet can be looked
        // up and resized.
        d.setOnShowListener { dialog ->
            if (dialog is BottomSheetDialog) {
                val bottomSheetDialog = dialog
                val bottomSheet =
                    bottomSheetDialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as FrameLayout

                bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                val displayMetrics = DisplayMetrics()
                requireActivity().windowManager
                    .defaultDisplay
                    .getMetrics(displayMetrics)

                val behavior = bottomSheetDialog.behavior
                // A peek height equal to the whole screen height makes the sheet open fully rather
                // than half expanded.
                behavior.peekHeight = displayMetrics.heightPixels

                bottomSheetDialog.setDismissWithAnimation(true)
            }

            // For example, 48 dp at density 2.0 gives 96 px; this is the padding used whenever the
            // keyboard is too small to matter.
            val ratingPaddingBottom = (VIEW_RATING_PADDING_BOTTOM * resources.displayMetrics.density).roundToInt()
            // Pads the rating view so the apply button stays above the keyboard
            keyboardHeightHelper = KeyboardHeightHelper(requireActivity())
                .setOnHeightChange { keyboardHeight ->
                    requireView().findViewById<MaterialButton>(R.id.buttonRatingApply)?.let { buttonRatingApply ->
                        val requiredBottomSpace = ((buttonRatingApply.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin
                            ?: 0) + ((buttonRatingApply.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin
                            ?: 0) + buttonRatingApply.height

                        // The button's height plus its margins is subtracted because that space
                        // already sits below the content. Example: base 96, keyboard 600, margins
                        // 16+16 and height 112 give 96+600-144 = 552. With the keyboard closed,
                        // 96+0-144 is negative.
                        val newBottomPadding = ratingPaddingBottom + keyboardHeight - requiredBottomSpace
                        // A negative result falls back to the base padding, so the rating view
                        // never ends up with less than its normal spacing. A result of exactly 0
                        // takes the else branch and removes the padding.
                        if (newBottomPadding < 0) {
                            requireView()
                                .findViewById<ConstraintLayout>(R.id.viewRating)
                                ?.setPaddingRelative(0, 0, 0, ratingPaddingBottom)
                        } else {
                            requireView()
                                .findViewById<ConstraintLayout>(R.id.viewRating)
                                ?.setPaddingRelative(0, 0, 0, newBottomPadding)
                        }

                        // Only a positive padding scrolls. Scrolling to the bottom of the rating
                        // view brings the apply button into sight above the keyboard.
                        if (newBottomPadding > 0) {
                            requireView().findViewById<NestedScrollView>(R.id.scrollView)?.smoothScrollTo(0, requireView().findViewById<ConstraintLayout>(R.id.viewRating).bottom)
                        }
                    }
                }
        }

        return d
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_consultation_rating, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bundle.getLong returns 0 for a missing key, so this throws only when the arguments
        // bundle itself is null.
        val consultationId = arguments
            ?.getLong(ARG_CONSULTATION_ID)
            ?: throw IllegalArgumentException("invalid consultationId")

        // The view model is scoped to this fragment, so it outlives configuration changes while
        // the subscription is renewed per view.
        viewModel = ViewModelProvider(this, viewModelFactory)
            .get(ConsultationRatingViewModel::class.java)
        // Subscribed before viewModel.onCreate at the end of this method, so states produced by
        // that call reach renderState. An error is only logged and ends the stream.
        disposables.add(
            viewModel.viewState
                .subscribe(
                    { renderState(it) },
                    { e -> Log.e(TAG, e.toString(), e) }
                )
        )

        // Not cancelable, so the user cannot dismiss the progress dialog while a request is
        // loading.
        progressDialog = AppProgressDialog(requireActivity())
            .apply { setCancelable(false) }

        // Each bar's listener reads the other bar's current value, so the view model always
        // receives both ratings together, whichever one changed.
        requireView().findViewById<ConsultationRatingBar>(R.id.consultationRatingBarConnection).setOnRatingChange { rating ->
            val ratingDoctor = requireView().findViewById<ConsultationRatingBar>(R.id.consultationRatingBarDoctor).rating
            viewModel.onRatingChange(rating, ratingDoctor)
        }
        requireView().findViewById<ConsultationRatingBar>(R.id.consultationRatingBarDoctor).setOnRatingChange { rating ->
            val ratingConnection = requireView().findViewById<ConsultationRatingBar>(R.id.consultationRatingBarConnection).rating
            viewModel.onRatingChange(ratingConnection, rating)
        }

        requireView().findViewById<MaterialButton>(R.id.buttonRatingCancel).setOnClickListener {
            viewModel.onRatingCancelClick()
        }
        // Every input is read at click time, so the values sent are whatever the controls hold at
        // the moment of sending.
        requireView().findViewById<MaterialButton>(R.id.buttonRatingApply).setOnClickListener {
            val ratingConnection = requireView().findViewById<ConsultationRatingBar>(R.id.consultationRatingBarConnection).rating
            val ratingDoctor = requireView().findViewById<ConsultationRatingBar>(R.id.consultationRatingBarDoctor).rating
            val feedback = requireView().findViewById<EditText>(R.id.editTextFeedback).text.toString()
            val selectedProperties = consultationRatingPropertyAdapter.getSelectedItems()
            // Null means no share answer was given. That is the case when neither button is
            // checked, including after clearCheck in renderState.
            val isSharePermitted = when (requireView().findViewById<RadioGroup>(R.id.radioGroupShare).checkedRadioButtonId) {
                R.id.radioButtonShareYes -> true
                R.id.radioButtonShareNo -> false
                else -> null
            }
            viewModel.onRatingActionClick(ratingConnection, ratingDoctor, feedback, selectedProperties, isSharePermitted)
        }
        requireView().findViewById<MaterialButton>(R.id.buttonRatingFinishedAction).setOnClickListener {
            viewModel.onRatingFinishedClick()
        }

        // This must exist before viewModel.onCreate runs, since rendered states call setItems, and
        // before any click reads getSelectedItems.
        consultationRatingPropertyAdapter = ConsultationRatingPropertyAdapter(requireActivity())

        // Nested scrolling is turned off so the list scrolls as part of the outer NestedScrollView
        // instead of on its own.
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById<RecyclerView>(R.id.recyclerView), false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = consultationRatingPropertyAdapter
            layoutManager = LinearLayoutManager(requireActivity())
        }

        viewModel.onCreate(consultationId)
    }

    override fun onDestroyView() {
        // The helper is stopped before the view goes away, because a late height callback would
        // call requireView on a missing view.
        keyboardHeightHelper?.onDestroy()
        keyboardHeightHelper = null

        disposables.clear()

        super.onDestroyView()
    }

    private fun renderState(viewState: ConsultationRatingViewState) {
        // A null field means the state carries no change for that part, so the current view is
        // left as it is.
        viewState.loading?.let { loading ->
            when (loading) {
                true -> progressDialog.show()
                false -> progressDialog.dismiss()
            }
        }
        viewState.rating?.let { rating ->
            rating.visible?.let { visible ->
                requireView().findViewById<ConstraintLayout>(R.id.viewRating).isVisible = visible
            }
            rating.propertiesVisible?.let { visible ->
                if (visible) {
                    // The scroll happens only on the change from hidden to visible. The post call
                    // waits for the next layout pass so viewRating's bottom includes the newly
                    // shown properties.
                    if (!requireView().findViewById<Group>(R.id.groupRatingProperties).isVisible) {
                        requireView().findViewById<Group>(R.id.groupRatingProperties).isVisible = true
                        requireView().findViewById<Group>(R.id.groupRatingProperties).post {
                            requireView().findViewById<NestedScrollView>(R.id.scrollView).smoothScrollTo(0, requireView().findViewById<ConstraintLayout>(R.id.viewRating).bottom)
                        }
                    }
                } else {
                    // Hiding needs no scroll; isGone also removes the group's space from the
                    // layout.
                    requireView().findViewById<Group>(R.id.groupRatingProperties).isGone = true
                }
            }
            rating.message?.let { message ->
                requireView().findViewById<MaterialTextView>(R.id.textViewMessage).text = message
            }
            rating.extraMessageVisible?.let { visible ->
                requireView().findViewById<MaterialTextView>(R.id.textViewMessageExtra).isVisible = visible
            }
            rating.propertyItems?.let { propertyItems ->
                consultationRatingPropertyAdapter.setItems(propertyItems)
            }
            // The title and radio group always share the same visibility.
            rating.shareVisible?.let { visible ->
                requireView().findViewById<MaterialTextView>(R.id.textViewShareTitle).isVisible = visible
                requireView().findViewById<RadioGroup>(R.id.radioGroupShare).isVisible = visible
                // The share choice is reset every time this field arrives, so a hidden or reshown
                // group reports null until the user picks again.
                requireView().findViewById<RadioGroup>(R.id.radioGroupShare).clearCheck()
            }
            rating.actionCancel?.let { actionCancel ->
                requireView().findViewById<MaterialButton>(R.id.buttonRatingCancel).isVisible = actionCancel
            }
            rating.actionSend?.let { actionSend ->
                requireView().findViewById<MaterialButton>(R.id.buttonRatingApply).isVisible = actionSend
            }
        }
        // onRatingFinished is called whenever this field is non-null, including when it is false.
        viewState.ratingFinished?.let { ratingFinished ->
            onRatingFinished?.invoke()
            requireView().findViewById<ConstraintLayout>(R.id.viewRatingFinished).isVisible = ratingFinished
            requireView().findViewById<MaterialButton>(R.id.buttonRatingFinishedAction).isVisible = ratingFinished
        }
        // Any non-null value closes the sheet, and onDismissed runs before dismiss is called.
        viewState.navigationFinish?.let {
            onDismissed?.invoke()
            dismiss()
        }
    }

    /**
     * Returns this so it can be chained onto newInstance; the callback is kept only in a field.
     */
    fun setOnRatingFinished(onRatingFinished: () -> Unit): ConsultationRatingBottomSheetDialog {
        this.onRatingFinished = onRatingFinished
        return this
    }

    /**
     * Returns this for chaining. It is called only when the view model asks the sheet to close,
     * not when the user swipes it away.
     */
    fun setOnDismissed(onDismissed: () -> Unit): ConsultationRatingBottomSheetDialog {
        this.onDismissed = onDismissed
        return this
    }
}
