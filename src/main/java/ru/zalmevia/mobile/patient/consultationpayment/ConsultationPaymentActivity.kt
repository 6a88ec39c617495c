/*
 * Runs the screen where a patient pays for a consultation. It reads the consultation data and
 * three origin flags from the launching intent, hands them to ConsultationPaymentViewModel, and
 * passes user actions to the view model: pay, refresh, payment method change, promo code edit and
 * apply, combo subscription tap, and cancel. The view model sends back
 * ConsultationPaymentViewState objects through an Rx stream. renderState applies only the non-null
 * fields, so each state works as a partial update or as a one-shot command such as showing a
 * dialog or navigating. Payment screens are started for result, and their return leads to the
 * request list with the task cleared.
 */
package ru.zalmevia.mobile.patient.consultationpayment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_consultation_payment.*
import kotlinx.android.synthetic.main.item_consultation_payment_price_history.view.*

import ru.zalmevia.mobile.patient.ActivityRequestList
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Response.agreements.Agreement
import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.requestprice.PaymentRequestPricePersonInfo
import ru.zalmevia.mobile.patient.createrequest.AgreementDialog
import ru.zalmevia.mobile.patient.createrequest.CancelCreateRequestDialog
import ru.zalmevia.mobile.patient.createrequest.MidDepositTermsOfAgreementDialog
import ru.zalmevia.mobile.patient.createrequest.MidOfertaDialog
import ru.zalmevia.mobile.patient.createrequest.model.ConsultationData
import ru.zalmevia.mobile.patient.payment.PaymentCardListActivity
import ru.zalmevia.mobile.patient.payment.PaymentWebActivity
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils
import ru.zalmevia.mobile.patient.ui.common.AppViewModelFactory
import ru.zalmevia.mobile.patient.ui.common.ConsultationEvent
import ru.zalmevia.mobile.patient.ui.common.ConsultationEventManager
import ru.zalmevia.mobile.patient.ui.common.setClipToOutlineCompat

class ConsultationPaymentActivity : AppCompatActivity() {

    companion object {

        val TAG = ConsultationPaymentActivity::class.java.simpleName

        private const val EXTRA_CONSULTATION_DATA = "EXTRA_CONSULTATION_DATA"
        private const val EXTRA_IS_FROM_WRITE = "EXTRA_IS_FROM_WRITE"
        private const val EXTRA_IS_FROM_DOCTOR_LIST = "EXTRA_IS_FROM_DOCTOR_LIST"
        private const val EXTRA_IS_FROM_MAINPAGE = "EXTRA_IS_FROM_MAINPAGE"
        private const val REQUEST_CODE_PAYMENT = 1

        /**
         * Puts into the intent the extras that onCreate reads back. The key constants must stay
         * the same on both sides.
         */
        fun createIntent(
            context: Context,
            data: ConsultationData,
            isFromWrite: Boolean,
            isFromDoctorList: Boolean,
            isFromMainPage: Boolean
        ): Intent {
            return Intent(context, ConsultationPaymentActivity::class.java)
                .putExtra(EXTRA_CONSULTATION_DATA, data)
                .putExtra(EXTRA_IS_FROM_WRITE, isFromWrite)
                .putExtra(EXTRA_IS_FROM_DOCTOR_LIST, isFromDoctorList)
                .putExtra(EXTRA_IS_FROM_MAINPAGE, isFromMainPage)
        }
    }

    /**
     * Filled by the application component's inject call in onCreate. It must be set before the
     * ViewModelProvider call, or reading it throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var viewModelFactory: AppViewModelFactory

    private lateinit var viewModel: ConsultationPaymentViewModel

    /**
     * Holds the view state subscription. It is cleared in onDestroy so renderState does not touch
     * the views of a destroyed activity.
     */
    private val disposables = CompositeDisposable()

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is the main thread. It only carries the delayed promo code apply.
     */
    internal val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to come before the view model is obtained through viewModelFactory.
        PSApplication.getApplicationComponent().inject(this)
        setContentView(R.layout.activity_consultation_payment)
        // This is null when the extra is absent, and the nullable value goes straight to
        // viewModel.onCreate.
        val consultationData = intent.getParcelableExtra(EXTRA_CONSULTATION_DATA) as ConsultationData?
        val isFromWrite = intent.getBooleanExtra(EXTRA_IS_FROM_WRITE, false)
        val isFromDoctorList = intent.getBooleanExtra(EXTRA_IS_FROM_DOCTOR_LIST, false)
        val isFromMainPage = intent.getBooleanExtra(EXTRA_IS_FROM_MAINPAGE, false)
        viewModel = ViewModelProvider(this, viewModelFactory).get(ConsultationPaymentViewModel::class.java)
        // The error handler only logs. After onError an Rx stream terminates, so no further states
        // are rendered for this activity.
        disposables.add(
            viewModel.getViewState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ renderState(it) }, { Log.e(TAG, it.toString()) })
        )
        toolbar.setNavigationOnClickListener { onBackPressed() }
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent)
        swipeRefreshLayout.setOnRefreshListener { viewModel.onRefresh() }
        // Cancelling needs confirmation in the dialog. Only its action sets RESULT_OK and closes
        // the screen.
        buttonCancel.setOnClickListener {
            CancelCreateRequestDialog.newInstance()
                .setOnAction {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                .show(supportFragmentManager, CancelCreateRequestDialog.TAG)
        }
        buttonPay.setOnClickListener { viewModel.onPay() }
        // Only the two known radio ids are handled. The default method also reports whether the
        // combo card is currently selected, so the view model can price accordingly.
        radioGroupPaymentMethod.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.radioButtonDefault -> {
                    val isComboSubscriptionSelected = cardViewComboSubscription.isSelected
                    viewModel.onDefaultPaymentMethod(isComboSubscriptionSelected)
                }
                R.id.radioButtonDeposit -> {
                    viewModel.onDepositPaymentMethod()
                }
            }
        }
        // += builds a new array with AllCaps added. Filters already set on the field, for example
        // from the layout, are kept.
        editTextPromoCodeInput.filters += InputFilter.AllCaps()
        editTextPromoCodeInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only edits made while the field has focus count as user input. A programmatic
                // setText from renderState while the field is unfocused does not call
                // onPromoCodeInputChange.
                if (editTextPromoCodeInput.isFocused) {
                    viewModel.onPromoCodeInputChange()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        val promoCodeInputHint = editTextPromoCodeInput.hint
        // The original hint is captured once at setup. It is blanked on focus and restored on
        // blur.
        editTextPromoCodeInput.setOnFocusChangeListener { _, hasFocus -> editTextPromoCodeInput.hint = if (hasFocus) "" else promoCodeInputHint }
        viewPromoCodeApply.setClipToOutlineCompat(true)
        viewPromoCodeApply.setOnClickListener {
            // The text and the combo selection are read when the 200 ms delayed runnable runs, not
            // at the moment of the tap. Two taps inside that window post two applies.
            handler.postDelayed(
                {
                    val promoCode = editTextPromoCodeInput.text.toString()
                    val isComboSubscriptionSelected = cardViewComboSubscription.isSelected
                    viewModel.onPromoCodeApply(promoCode, isComboSubscriptionSelected)
                },
                200
            )
        }
        // Sends the card's current selected flag, which renderState keeps in sync with
        // comboSubscription.selected. The view model decides the new selection.
        cardViewComboSubscription.setOnClickListener { viewModel.onComboSubscriptionClick(cardViewComboSubscription.isSelected) }
        // Called after every listener is attached, so states emitted in response find the UI
        // already wired.
        viewModel.onCreate(consultationData, isFromWrite, isFromDoctorList, isFromMainPage)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code is checked. Any return from the web or card payment screen,
        // whatever its resultCode or data, leads to the request list.
        if (requestCode == REQUEST_CODE_PAYMENT) {
            ConsultationEventManager.setEvent(ConsultationEvent.DOCTOR)
            val intent = Intent(this@ConsultationPaymentActivity, ActivityRequestList::class.java)
            // CLEAR_TASK together with NEW_TASK removes this activity and the rest of its task,
            // and makes the request list the new root.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("EXTRA_REQUEST_DATE", 0L)
            intent.putExtra("EXTRA_REDIRECTION_AFTER_REQUEST_CREATION", true)
            intent.putExtra("EXTRA_REDIRECTION_AFTER_REQUEST_CREATION_IS_DOCTOR_ON_DUTY", false)
            startActivity(intent)
        }
    }

    /**
     * Pending promo code runnables are dropped first, so none can reach the view model after
     * teardown.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        disposables.clear()
        super.onDestroy()
    }

    /**
     * Every field of the state is optional. A null field leaves its part of the UI untouched, so
     * one emission can change a single view or fire a single action.
     */
    private fun renderState(state: ConsultationPaymentViewState) {
        state.loading?.let { progressBar.visibility = if (it) View.VISIBLE else View.GONE }
        state.content?.let { viewContent.visibility = if (it) View.VISIBLE else View.GONE }
        // Sets the value only when it differs, which avoids restarting the refresh indicator
        // animation on repeated states.
        state.refreshing?.let { if (swipeRefreshLayout.isRefreshing != it) swipeRefreshLayout.isRefreshing = it }
        state.refreshEnabled?.let { swipeRefreshLayout.isEnabled = it }
        state.paymentMethodVisible?.let { viewPaymentMethod.visibility = if (it) View.VISIBLE else View.GONE }
        // A new dialog is shown for every emission that carries this field. The accept callback
        // returns the runCreation from that same state object to the view model.
        state.showMotherAndChildOffer?.let {
            MidOfertaDialog
                .getInstance(
                    it.personInfo,
                    it.contractDocumentSize,
                    it.contractDocumentUrl,
                    object: MidOfertaDialog.OnAcceptTermsBtnClickListener {
                        override fun onAcceptBtnClicked(parent: PaymentRequestPricePersonInfo) {
                            viewModel.onMotherAndChildOfferAccepted(it.runCreation)
                        }
                    }
                )
                .show(supportFragmentManager, MidOfertaDialog.TAG)
        }
        // The accepted agreement, clinic id and patient id arrive through the dialog callback.
        // runCreation comes from the emitted state.
        state.showAgreement?.let {
            AgreementDialog
                .getInstance(
                    it.agreement,
                    it.clinicId,
                    it.patientId,
                    object : AgreementDialog.OnAcceptAgreementClickListener {
                        override fun onAcceptAgreement(agreement: Agreement, clinicId: String, patientId: Long) {
                            viewModel.onAgreementAccepted(agreement, clinicId, patientId, it.runCreation)
                        }
                    }
                )
                .show(supportFragmentManager, AgreementDialog.TAG)
        }
        state.showMotherAndChildTermsOfAgreement?.let {
            MidDepositTermsOfAgreementDialog
                .getInstance(
                    it,
                    object : MidDepositTermsOfAgreementDialog.OnAcceptTermsBtnClickListener {
                        override fun onAcceptBtnClicked() {
                            viewModel.onMotherAndChildTermsOfAgreementAccepted()
                        }
                    }
                )
                .show(supportFragmentManager, MidDepositTermsOfAgreementDialog.TAG)
        }
        // Each promo code sub-field is applied on its own when present.
        state.promoCodeInput?.let {
            it.visible?.let { viewPromoCodeInput.visibility = if (it) View.VISIBLE else View.GONE }
            // The hint value is written as the field's text, not as its hint.
            it.hint?.let { editTextPromoCodeInput.setText(it) }
            it.state?.let {
                editTextPromoCodeInput.setBackgroundResource(it.inputBackground)
                textViewPromoCodeApply.setText(it.applyText)
                viewPromoCodeApply.setBackgroundResource(it.applyBackground)
                // Applying is possible only in ACTIVE and ERROR, and the error line is visible
                // only in ERROR. The background and button text come from the enum entry itself.
                when (it) {
                    PromoCodeInputState.INACTIVE -> {
                        viewPromoCodeApply.isClickable = false
                        textViewPromoCodeError.visibility = View.GONE
                    }
                    PromoCodeInputState.ACTIVE -> {
                        viewPromoCodeApply.isClickable = true
                        textViewPromoCodeError.visibility = View.GONE
                    }
                    PromoCodeInputState.SUCCESS -> {
                        viewPromoCodeApply.isClickable = false
                        textViewPromoCodeError.visibility = View.GONE
                    }
                    PromoCodeInputState.ERROR -> {
                        viewPromoCodeApply.isClickable = true
                        textViewPromoCodeError.visibility = View.VISIBLE
                    }
                }
            }
            it.error?.let { textViewPromoCodeError.text = it }
            // Only the presence of hideKeyboard matters, not its value. Focus is cleared before
            // the soft keyboard is hidden.
            it.hideKeyboard?.let {
                editTextPromoCodeInput.clearFocus()
                PSCommonUtils.hideSoftKeyboard(editTextPromoCodeInput)
            }
        }
        state.comboSubscription?.let {
            it.visible?.let { cardViewComboSubscription.visibility = if (it) View.VISIBLE else View.GONE }
            it.selected?.let {
                cardViewComboSubscription.isSelected = it
                imageViewComboSubscriptionLogo.isSelected = it
                imageViewComboSubscriptionCardDivider.isSelected = it
                textViewComboSubscriptionTitle.isSelected = it
                imageViewComboSubscriptionIndicator.isSelected = it
            }
        }
        // The container is rebuilt from scratch each time. An empty list just clears it, and items
        // marked isTotalPrice use the total row layout.
        state.priceHistory?.let {
            viewGroupPriceHistoryContainer.removeAllViews()
            it.forEach { item ->
                val layoutResId = if (item.isTotalPrice) R.layout.item_consultation_payment_price_history_total else R.layout.item_consultation_payment_price_history
                val view = layoutInflater.inflate(layoutResId, viewGroupPriceHistoryContainer, false)
                view.textViewTitle.text = item.title
                view.textViewValue.text = item.value
                viewGroupPriceHistoryContainer.addView(view)
            }
        }
        // Does the same redirect as onActivityResult, but without the doctor-on-duty extra.
        state.navigationToConsultationListScreen?.let {
            ConsultationEventManager.setEvent(ConsultationEvent.DOCTOR)
            val intent = Intent(this@ConsultationPaymentActivity, ActivityRequestList::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("EXTRA_REQUEST_DATE", 0L)
            intent.putExtra("EXTRA_REDIRECTION_AFTER_REQUEST_CREATION", true)
            startActivity(intent)
        }
        // Started with REQUEST_CODE_PAYMENT so its return is handled in onActivityResult.
        state.navigationToPaymentWebScreen?.let { startActivityForResult(PaymentWebActivity.createIntent(this, it, ConsultationEvent.DOCTOR, 0, true), REQUEST_CODE_PAYMENT) }
        state.navigationToPaymentCardsScreen?.let {
            // The value is converted to Long for the card list intent, which also returns through
            // REQUEST_CODE_PAYMENT.
            val requestId = it.toLong()
            startActivityForResult(PaymentCardListActivity.createIntent(this, requestId, 0, ConsultationEvent.DOCTOR, true), REQUEST_CODE_PAYMENT)
        }
    }
}
