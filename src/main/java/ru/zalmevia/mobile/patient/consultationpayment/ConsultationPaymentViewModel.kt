/*
 * Runs the consultation payment screen. It loads the doctor's price, payment types and contract
 * data, lets the user pick a payment type, apply a promo code and accept agreements, then creates
 * the consultation and sends the user to the consultation list, the saved-cards screen or a web
 * payment page. Every result leaves through viewStateRelay as a ConsultationPaymentViewState in
 * which only the fields for that event are set and the rest are null. Responses are cached in
 * private fields that later calls read, so onCreate must run first, and onPay only proceeds once
 * fetchPrice has filled motherAndChildContract. Each kind of request keeps its own Disposable,
 * which is replaced on repeat and disposed in onCleared.
 */
package ru.zalmevia.mobile.patient.consultationpayment

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StrikethroughSpan
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.ViewModel

import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation.CreateConsultationRequest
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Payment.CreateContractPersonInfo
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Payment.CreateContractRequest
import ru.zalmevia.mobile.patient.api.RHSModels.Request.payturepayment.PaymentInitRequest
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment.PaymentComboInfo
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment.PaymentType
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment.PriceHistoryItem
import ru.zalmevia.mobile.patient.api.RHSModels.Response.agreements.Agreement
import ru.zalmevia.mobile.patient.bases.PSProfile
import ru.zalmevia.mobile.patient.createrequest.model.ConsultationData
import ru.zalmevia.mobile.patient.data.repository.DataRepository
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent
import ru.zalmevia.mobile.patient.ui.common.disposeSafe
import ru.zalmevia.mobile.patient.utils.ErrorHelper

import timber.log.Timber

/**
 * Gets the application and the repository by injection. The application serves the profile,
 * toasts, error handling and the app version; the repository makes every network call here. Its
 * public on* methods are user events. Each one either updates cached fields and emits a state at
 * once, or starts a request: that request's doOnSubscribe emits the loading state and its
 * callbacks emit the result.
 */
class ConsultationPaymentViewModel @Inject constructor(
    private val application: PSApplication,
    private val repository: DataRepository
) : ViewModel() {

    companion object {
        /**
         * Tag passed to ErrorHelper.handleError and Log.e in the error callbacks below.
         */
        private val TAG = ConsultationPaymentViewModel::class.java.simpleName
        /**
         * Agreement id that getNotSignAgreements compares with the first unsigned agreement. Only
         * a match is stored in agreement and offered to the user. It is declared var, but nothing
         * shown assigns it.
         */
        private var SCANDINAVIA_ID = 11L
    }

    /**
     * A BehaviorRelay keeps the last emitted state and replays it to a new subscriber. A view that
     * subscribes late therefore sees only that last partial state, not a merge of earlier ones. A
     * relay never terminates, so every error callback turns its failure into a state rather than
     * passing it on.
     */
    private val viewStateRelay: BehaviorRelay<ConsultationPaymentViewState> = BehaviorRelay.create()
    /**
     * Exposes the relay as a plain Observable, so callers can observe states but cannot push their
     * own into it.
     */
    fun getViewState(): Observable<ConsultationPaymentViewState> {
        return viewStateRelay
    }

    /**
     * Built in onCreate before the first requests start. Its mId is the patient id used by
     * getNotSignAgreements and by the agreement popup in onPay.
     */
    private var profile: PSProfile? = null

    /**
     * Booking data from onCreate. While it is null, fetchPrice, getNotSignAgreements,
     * onPromoCodeApply, onMotherAndChildOfferAccepted and onPay all return without sending a
     * request or emitting a state.
     */
    private var consultationData: ConsultationData? = null

    /**
     * Entry-point flags read only by reportEventToYandexMetrica. It checks them in this order and
     * reports the first one that is true.
     */
    private var isFromWrite: Boolean = false
    private var isFromDoctorList: Boolean = false
    private var isFromMainPage: Boolean = false

    /**
     * Data from the last successful requestPrice or promoCode response. Each success overwrites
     * all three together, so they always come from the same response.
     */
    private var allowedPaymentTypes: List<PaymentType>? = null
    private var priceHistory: List<PriceHistoryItem>? = null
    private var comboInfo: PaymentComboInfo? = null
    /**
     * Payment type used by onPay and getCurrentPrice. Only onDepositPaymentMethod sets DEPOSIT.
     * Every other path takes the result of getDefaultPaymentTypeAndIsComboVisible, so a later
     * price or promo response replaces a deposit choice.
     */
    private var selectedPaymentType: PaymentType? = null
    /**
     * Set only by onComboSubscriptionClick and read by getComboId in onPay. onDefaultPaymentMethod
     * and onPromoCodeApply take their combo flag as an argument and leave this field unchanged.
     */
    private var comboSubscriptionSelected: Boolean = false
    /**
     * Sent with the consultation request. It is set only when a promo request succeeds, so a
     * rejected code leaves the last accepted one in place. A blank input is stored as null.
     */
    private var appliedPromoCode: String? = null
    /**
     * Rebuilt on each fetchPrice success. onPay and onMotherAndChildOfferAccepted return early
     * while it is still null.
     */
    private var motherAndChildContract: MotherAndChildContract? = null

    /**
     * One Disposable per kind of request. Each is disposed before its request starts again, so
     * repeating an action drops the earlier subscription and its callbacks. All of them are
     * disposed in onCleared.
     */
    private var fetchPriceDisposable: Disposable? = null
    private var applyPromoCodeDisposable: Disposable? = null
    private var getPaymentUrlDisposable: Disposable? = null
    private var getPaymentCardsDisposable: Disposable? = null

    /**
     * These four cover consultation creation with its free path and the two consent requests.
     */
    private var withoutPaymentDisposable: Disposable? = null
    private var motherAndChildOfferDisposable: Disposable? = null
    private var getNotSignAgreementsDisposable: Disposable? = null
    private var userAgreementDisposable: Disposable? = null

    /**
     * Consent flags. Each becomes true only after its step succeeds or is confirmed, and nothing
     * shown sets it back to false. onPay therefore skips a step once it has been passed, even
     * after onRefresh.
     */
    private var motherAndChildOfferAccepted = false
    private var motherAndChildTermsOfAgreementAccepted = false
    private var agreementAccepted = false
    /**
     * Agreement still to be signed. It is set by getNotSignAgreements on a match or by
     * onAgreementAccepted. While it is non-null and agreementAccepted is false, onPay shows it
     * instead of paying.
     */
    private var agreement: Agreement? = null

    /**
     * Entry point with the booking data and the screen the user came from. The values must be
     * stored before fetchPrice and getNotSignAgreements run, because both read them.
     */
    fun onCreate(
        consultationData: ConsultationData?,
        isFromWrite: Boolean,
        isFromDoctorList: Boolean,
        isFromMainPage: Boolean
    ) {
        this.consultationData = consultationData
        this.isFromWrite = isFromWrite
        this.isFromDoctorList = isFromDoctorList
        this.isFromMainPage = isFromMainPage

        // First state. The promo input starts INACTIVE and every other field stays null until the
        // requests answer.
        viewStateRelay.accept(
            ConsultationPaymentViewState(
                loading = null,
                content = null,
                refreshing = null,
                refreshEnabled = null,
                paymentMethodVisible = null,
                showMotherAndChildOffer = null,
                showAgreement = null,
                showMotherAndChildTermsOfAgreement = null,
                promoCodeInput = PromoCodeInput(
                    visible = null,
                    hint = null,
                    state = PromoCodeInputState.INACTIVE,
                    error = null,
                    hideKeyboard = null
                ),
                comboSubscription = null,
                priceHistory = null,
                navigationToConsultationListScreen = null,
                navigationToPaymentWebScreen = null,
                navigationToPaymentCardsScreen = null
            )
        )

        // Created before getNotSignAgreements, which needs profile?.mId. With the profile unset,
        // that call would return at once and no agreement check would happen.
        profile = PSProfile(application)

        // The two requests run side by side, and each emits its own loading and content flags, so
        // whichever finishes last decides them. A failure in either one shows the retry state.
        fetchPrice()
        getNotSignAgreements()
    }

    //region public methods

    fun onRefresh() {
        // Turns off the refresh indicator at once, then reloads. Cached choices and the consent
        // flags are kept, but fetchPrice resets the payment type to the default.
        viewStateRelay.accept(
            ConsultationPaymentViewState(
                loading = null,
                content = null,
                refreshing = false,
                refreshEnabled = null,
                paymentMethodVisible = null,
                showMotherAndChildOffer = null,
                showAgreement = null,
                showMotherAndChildTermsOfAgreement = null,
                promoCodeInput = null,
                comboSubscription = null,
                priceHistory = null,
                navigationToConsultationListScreen = null,
                navigationToPaymentWebScreen = null,
                navigationToPaymentCardsScreen = null
            )
        )

        // Same pair of requests as onCreate. If consultationData is null, both return without
        // emitting anything.
        fetchPrice()
        getNotSignAgreements()
    }

    /**
     * Records consent to the agreement on the server. runCreation true means the call came from
     * the popup that onPay opened, so a success goes straight back into onPay to continue the
     * payment.
     */
    fun onAgreementAccepted(agreement: Agreement, clinicId: String, patientId: Long, runCreation: Boolean = false) {
        // Stored before the request, so a rerun of onPay checks this agreement rather than an
        // older one.
        this.agreement = agreement

        // Drops a pending consent request, so only the latest one can change the state.
        userAgreementDisposable?.disposeSafe()

        userAgreementDisposable =
            repository.userAgreement(agreement.agreementId, clinicId, patientId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // doOnSubscribe sits below subscribeOn, so it runs on the thread that calls
                    // subscribe, before the request moves to the io scheduler. The loading state
                    // therefore appears straight away.
                    viewStateRelay.accept(
                        ConsultationPaymentViewState(
                            loading = true,
                            content = false,
                            refreshing = null,
                            refreshEnabled = null,
                            paymentMethodVisible = null,
                            showMotherAndChildOffer = null,
                            showAgreement = null,
                            showMotherAndChildTermsOfAgreement = null,
                            promoCodeInput = null,
                            comboSubscription = null,
                            priceHistory = null,
                            navigationToConsultationListScreen = null,
                            navigationToPaymentWebScreen = null,
                            navigationToPaymentCardsScreen = null
                        )
                    )
                }
                .subscribe({
                    // Must be set before onPay runs. Otherwise onPay would still see the agreement
                    // as unaccepted and show the same popup again.
                    agreementAccepted = true

                    // When the popup was opened on load rather than from onPay, a success only
                    // shows the content again.
                    if (runCreation) {
                        onPay()
                    } else {
                        viewStateRelay.accept(
                            ConsultationPaymentViewState(
                                loading = false,
                                content = true,
                                refreshing = null,
                                refreshEnabled = null,
                                paymentMethodVisible = null,
                                showMotherAndChildOffer = null,
                                showAgreement = null,
                                showMotherAndChildTermsOfAgreement = null,
                                promoCodeInput = null,
                                comboSubscription = null,
                                priceHistory = null,
                                navigationToConsultationListScreen = null,
                                navigationToPaymentWebScreen = null,
                                navigationToPaymentCardsScreen = null
                            )
                        )
                    }
                }, {
                    // On failure agreementAccepted stays false, and the content is hidden with
                    // refresh enabled, so the user has to reload before paying.
                    ErrorHelper.handleError(application, it, TAG)

                    viewStateRelay.accept(
                        ConsultationPaymentViewState(
                            loading = false,
                            content = false,
                            refreshing = null,
                            refreshEnabled = true,
                            paymentMethodVisible = null,
                            showMotherAndChildOffer = null,
                            showAgreement = null,
                            showMotherAndChildTermsOfAgreement = null,
                            promoCodeInput = null,
                            comboSubscription = null,
                            priceHistory = null,
                            navigationToConsultationListScreen = null,
                            navigationToPaymentWebScreen = null,
                            navigationToPaymentCardsScreen = null
                        )
                    )
                })
    }

    /**
     * Called when the user switches away from deposit. The default type is recomputed from the
     * cached allowedPaymentTypes and comboInfo, using the combo flag passed in, without a new
     * request.
     */
    fun onDefaultPaymentMethod(comboSubscriptionSelected: Boolean) {
        val (paymentType, isComboSubscriptionVisible) = getDefaultPaymentTypeAndIsComboVisible(
            allowedPaymentTypes = allowedPaymentTypes,
            isComboSubscriptionSelected = comboSubscriptionSelected
        )
        // Example: with COMBO allowed, comboInfo.isFirst true and a caller flag of false, the
        // result is WITHOUT_OPTIONS with the combo checkbox shown.
        selectedPaymentType = paymentType

        // The promo input is made visible again after onDepositPaymentMethod hid it. The price
        // rows follow the newly chosen type.
        viewStateRelay.accept(
            ConsultationPaymentViewState(
                loading = null,
                content = null,
                refreshing = null,
                refreshEnabled = null,
                paymentMethodVisible = null,
                showMotherAndChildOffer = null,
                showAgreement = null,
                showMotherAndChildTermsOfAgreement = null,
                promoCodeInput = PromoCodeInput(
                    visible = true,
                    hint = null,
                    state = null,
                    error = null,
                    hideKeyboard = null
                ),
                comboSubscription = ComboSubscription(
                    visible = isComboSubscriptionVisible,
                    selected = null
                ),
                priceHistory = createPriceHistory(priceHistory, paymentType),
                navigationToConsultationListScreen = null,
                navigationToPaymentWebScreen = null,
                navigationToPaymentCardsScreen = null
            )
        )
    }

    fun onDepositPaymentMethod() {
        // Deposit is set directly rather than through getDefaultPaymentTypeAndIsComboVisible,
        // which never returns DEPOSIT.
        selectedPaymentType = PaymentType.DEPOSIT

        // Deposit hides the promo input and the combo checkbox and asks the view to hide the
        // keyboard. The price rows switch to the DEPOSIT entry, or become empty if priceHistory
        // has none.
        viewStateRelay.accept(
            ConsultationPaymentViewState(
                loading = null,
                content = null,
                refreshing = null,
                refreshEnabled = null,
                paymentMethodVisible = null,
                showMotherAndChildOffer = null,
                showAgreement = null,
                showMotherAndChildTermsOfAgreement = null,
                promoCodeInput = PromoCodeInput(
                    visible = false,
                    hint = null,
                    state = null,
                    error = null,
                    hideKeyboard = Unit
                ),
                comboSubscription = ComboSubscription(
                    visible = false,
                    selected = null
                ),
                priceHistory = createPriceHistory(priceHistory, PaymentType.DEPOSIT),
                navigationToConsultationListScreen = null,
                navigationToPaymentWebScreen = null,
                navigationToPaymentCardsScreen = null
            )
        )
    }

    /**
     * Creates the contract that the offer popup showed. It needs the booking data, the contract
     * and its personInfo; if any of them is null, nothing is sent and no state is emitted.
     */
    fun onMotherAndChildOfferAccepted(runCreation: Boolean = false) {
        val data = consultationData ?: return
        val contract = motherAndChildContract ?: return

        val personInfo = contract.personInfo ?: return
        // The request is built from the doctor id, the contract document file name, and the
        // person's names and birth date exactly as fetchPrice received them.
        val contractRequest = CreateContractRequest(
            data.doctorId,
            contract.contractDocumentFileName,
            CreateContractPersonInfo(
                personInfo.lastName,
                personInfo.firstName,
                personInfo.middleName,
                personInfo.birthDate
            )
        )

        // A repeated tap cancels the earlier contract request, so only one result can come back.
        motherAndChildOfferDisposable?.disposeSafe()

        motherAndChildOfferDisposable = repository.createContract(contractRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                viewStateRelay.accept(
                    ConsultationPaymentViewState(
                        loading = true,
                        content = false,
                        refreshing = null,
                        refreshEnabled = null,
                        paymentMethodVisible = null,
                        showMotherAndChildOffer = null,
                        showAgreement = null,
                        showMotherAndChildTermsOfAgreement = null,
                        promoCodeInput = null,
                        comboSubscription = null,
                        priceHistory = null,
                        navigationToConsultationListScreen = null,
                        navigationToPaymentWebScreen = null,
                        navigationToPaymentCardsScreen = null
                    )
                )
            }
            .subscribe({
                // Set before onPay, so the rerun passes the offer check instead of reopening the
                // popup.
                motherAndChildOfferAccepted = true

                if (runCreation) {
                    onPay()
                } else {
                    viewStateRelay.accept(
                        ConsultationPaymentViewState(
                            loading = false,
                            content = true,
                            refreshing = null,
                            refreshEnabled = null,
                            paymentMethodVisible = null,
                            showMotherAndChildOffer = null,
                            showAgreement = null,
                            showMotherAndChildTermsOfAgreement = null,
                            promoCodeInput = null,
                            comboSubscription = null,
                            priceHistory = null,
                            navigationToConsultationListScreen = null,
                            navigationToPaymentWebScreen = null,
                            navigationToPaymentCardsScreen = null
                        )
                    )
                }
            }, {
                // A failed contract leaves motherAndChildOfferAccepted false. Unlike a failed
                // agreement, it shows the content again, so the next onPay opens the offer popup
                // once more.
                ErrorHelper.handleError(application, it, TAG)

                viewStateRelay.accept(
                    ConsultationPaymentViewState(
                        loading = false,
                        content = true,
                        refreshing = null,
                        refreshEnabled = null,
                        paymentMethodVisible = null,
                        showMotherAndChildOffer = null,
                        showAgreement = null,
                        showMotherAndChildTermsOfAgreement = null,
                        promoCodeInput = null,
                        comboSubscription = null,
                        priceHistory = null,
                        navigationToConsultationListScreen = null,
                        navigationToPaymentWebScreen = null,
                        navigationToPaymentCardsScreen = null
                    )
                )
            })
    }

    /**
     * Reply to the terms popup that onPay opens for DEPOSIT. Once the flag is set, onPay passes
     * that check and goes on to create the consultation.
     */
    fun onMotherAndChildTermsOfAgreementAccepted() {
        motherAndChildTermsOfAgreementAccepted = true

        onPay()
    }

    /**
     * Any edit puts the input back into ACTIVE, replacing a SUCCESS or ERROR look. No request is
     * made until onPromoCodeApply.
     */
    fun onPromoCodeInputChange() {
        viewStateRelay.accept(
            ConsultationPaymentViewState(
                loading = null,
                content = null,
                refreshing = null,
                refreshEnabled = null,
                paymentMethodVisible = null,
                showMotherAndChildOffer = null,
                showAgreement = null,
                showMotherAndChildTermsOfAgreement = null,
                promoCodeInput = PromoCodeInput(
                    visible = null,
                    hint = null,
                    state = PromoCodeInputState.ACTIVE,
                    error = null,
                    hideKeyboard = null
                ),
                comboSubscription = null,
                priceHistory = null,
                navigationToConsultationListScreen = null,
                navigationToPaymentWebScreen = null,
                navigationToPaymentCardsScreen = null
            )
        )
    }

    /**
     * Asks for prices again with the entered code. It needs consultationData and its doctorId and
     * otherwise returns silently. A blank value is sent as null, which also clears a code applied
     * before.
     */
    fun onPromoCodeApply(value: String, comboSubscriptionSelected: Boolean) {
        val data = consultationData ?: return
        val doctorId = data.doctorId ?: return
        // Example: a value of spaces becomes null and ends in the INACTIVE state; a value such as
        // ABC is sent as is and ends in SUCCESS if accepted.
        val inputtedPromoCode = if (value.isBlank()) null else value

        // A second apply cancels the first, so a slow earlier response cannot overwrite a newer
        // one.
        applyPromoCodeDisposable?.disposeSafe()

        applyPromoCodeDisposable = repository.promoCode(doctorId, inputtedPromoCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Shows loading and asks the view to hide the keyboard while the code is checked.
                viewStateRelay.accept(
                    ConsultationPaymentViewState(
                        loading = true,
                        content = false,
                        refreshing = null,
                        refreshEnabled = null,
                        paymentMethodVisible = null,
                        showMotherAndChildOffer = null,
                        showAgreement = null,
                        showMotherAndChildTermsOfAgreement = null,
                        promoCodeInput = PromoCodeInput(
                            visible = null,
                            hint = null,
                            state = null,
                            error = null,
                            hideKeyboard = Unit
                        ),
                        comboSubscription = null,
                        priceHistory = null,
                        navigationToConsultationListScreen = null,
                        navigationToPaymentWebScreen = null,
                        navigationToPaymentCardsScreen = null
                    )
                )
            }
            .subscribe({
                // The cache is replaced before getDefaultPaymentTypeAndIsComboVisible runs,
                // because that method reads this.comboInfo, which must match the new response.
                allowedPaymentTypes = it.allowedPaymentTypes
                priceHistory = it.priceHistory
                comboInfo = it.comboInfo
                appliedPromoCode = inputtedPromoCode
                // Also stored in AppliedPromoCodeManager, which fetchPrice reads back to apply the
                // code again after a reload.
                AppliedPromoCodeManager.value = inputtedPromoCode

                // The promo response resets the payment type to the default, so an earlier deposit
                // choice is replaced.
                val (paymentType, isComboSubscriptionVisible) = getDefaultPaymentTypeAndIsComboVisible(
                    allowedPaymentTypes = allowedPaymentTypes,
                    isComboSubscriptionSelected = comboSubscriptionSelected
                )
                // paymentMethodVisible follows whether the new response lists DEPOSIT.
                val isDepositPaymentTypeAvailable = it.allowedPaymentTypes.contains(PaymentType.DEPOSIT)
                selectedPaymentType = paymentType

                viewStateRelay.accept(
                    ConsultationPaymentViewState(
                        loading = false,
                        content = true,
                        refreshing = null,
                        refreshEnabled = null,
                        paymentMethodVisible = isDepositPaymentTypeAvailable,
                        showMotherAndChildOffer = null,
                        showAgreement = null,
                        showMotherAndChildTermsOfAgreement = null,
                        promoCodeInput = PromoCodeInput(
                            visible = null,
                            hint = null,
                            state = if (inputtedPromoCode.isNullOrBlank()) {
                                PromoCodeInputState.INACTIVE
                            } else {
                                PromoCodeInputState.SUCCESS
                            },
                            error = null,
                            hideKeyboard = null
                        ),
                        comboSubscription = ComboSubscription(
                            visible = isComboSubscriptionVisible,
                            selected = null
                        ),
                        priceHistory = createPriceHistory(priceHistory, paymentType),
                        navigationToConsultationListScreen = null,
                        navigationToPaymentWebScreen = null,
                        navigationToPaymentCardsScreen = null
                    )
                )
            }, {
                // ErrorHelper.getErrorMessage returns null here, and that case is treated as a
                // connection problem: the error is logged, a no_internet toast is shown, and the
                // input is left ACTIVE for another try.
                val errorMessage = ErrorHelper.getErrorMessage(it)
                if (errorMessage == null) {
                    Log.e(TAG, it.toString())
                    Toast.makeText(application, R.string.no_internet, Toast.LENGTH_SHORT).show()

                    viewStateRelay.accept(
                        ConsultationPaymentViewState(
                            loading = false,
                            content = true,
                            refreshing = null,
                            refreshEnabled = null,
                            paymentMethodVisible = null,
                            showMotherAndChildOffer = null,
                            showAgreement = null,
                            showMotherAndChildTermsOfAgreement = null,
                            promoCodeInput = PromoCodeInput(
                                visible = null,
                                hint = null,
                                state = PromoCodeInputState.ACTIVE,
                                error = null,
                                hideKeyboard = null
                            ),
                            comboSubscription = null,
                            priceHistory = null,
                            navigationToConsultationListScreen = null,
                            navigationToPaymentWebScreen = null,
                            navigationToPaymentCardsScreen = null
                        )
                    )
                } else {
                    // Otherwise the server's message is shown with the input in the ERROR state.
                    // Cached prices, types and appliedPromoCode stay as they were.
                    val state = ConsultationPaymentViewState(
                        loading = false,
                        content = true,
                        refreshing = null,
                        refreshEnabled = null,
                        paymentMethodVisible = null,
                        showMotherAndChildOffer = null,
                        showAgreement = null,
                        showMotherAndChildTermsOfAgreement = null,
                        promoCodeInput = PromoCodeInput(
                            visible = null,
                            hint = null,
                            state = PromoCodeInputState.ERROR,
                            error = errorMessage,
                            hideKeyboard = null
                        ),
                        comboSubscription = null,
                        priceHistory = null,
                        navigationToConsultationListScreen = null,
                        navigationToPaymentWebScreen = null,
                        navigationToPaymentCardsScreen = null
                    )
                    viewStateRelay.accept(state)
                }
            })
    }

    /**
     * value is the checkbox state before the click and is inverted here. Example: with COMBO
     * allowed and isFirst true, a value of false gives selected true and COMBO, while true gives
     * WITHOUT_OPTIONS. The price rows follow the new type.
     */
    fun onComboSubscriptionClick(value: Boolean) {
        val isComboSubscriptionSelected = value.not()
        val (paymentType, _) = getDefaultPaymentTypeAndIsComboVisible(
            allowedPaymentTypes = allowedPaymentTypes,
            isComboSubscriptionSelected = isComboSubscriptionSelected
        )
        selectedPaymentType = paymentType
        // Kept for getComboId, which uses it to decide whether the combo id goes into the request.
        comboSubscriptionSelected = isComboSubscriptionSelected

        viewStateRelay.accept(
            ConsultationPaymentViewState(
                loading = null,
                content = null,
                refreshing = null,
                refreshEnabled = null,
                paymentMethodVisible = null,
                showMotherAndChildOffer = null,
                showAgreement = null,
                showMotherAndChildTermsOfAgreement = null,
                promoCodeInput = null,
                comboSubscription = ComboSubscription(
                    visible = null,
                    selected = isComboSubscriptionSelected
                ),
                priceHistory = createPriceHistory(priceHistory, paymentType),
                navigationToConsultationListScreen = null,
                navigationToPaymentWebScreen = null,
                navigationToPaymentCardsScreen = null
            )
        )
    }

    /**
     * Runs the payment checks in a fixed order: the offer contract, then the agreement, then the
     * deposit terms. Any check may open a popup and stop. Each popup either carries runCreation =
     * true or its confirmation method calls onPay itself, so after each confirmation this method
     * starts again from the top. The consultation is created only once no check stops it.
     */
    fun onPay() {
        Timber.d("onPay")
        val data = consultationData ?: return
        // selectedPaymentType is null only before the first price or promo response. Until then,
        // and until motherAndChildContract exists, a tap on pay does nothing.
        val paymentType = selectedPaymentType ?: return
        Timber.d("selectedPaymentType = $paymentType")

        val contract = motherAndChildContract ?: return
        Timber.d("contract.showCreateContractPopup ${contract.showCreateContractPopup}, motherAndChildOfferAccepted = $motherAndChildOfferAccepted")
        // First check: the server asked for a contract and the user has not yet accepted it.
        if (contract.showCreateContractPopup && motherAndChildOfferAccepted.not()) {
            Timber.d("contract.showCreateContractPopup && motherAndChildOfferAccepted.not()")
            // All four contract fields are needed to show the offer. If any is missing, the method
            // returns without emitting anything.
            val personInfo = contract.personInfo ?: return
            Timber.d("val personInfo = contract.personInfo ?: return")
            val documentSize = contract.contractDocumentSize ?: return
            Timber.d("val documentSize = contract.contractDocumentSize ?: return")
            val documentUrl = contract.contractDocumentUrl ?: return
            Timber.d("val documentUrl = contract.contractDocumentUrl ?: return")
            val documentFileName = contract.contractDocumentFileName ?: return
            Timber.d("val documentFileName = contract.contractDocumentFileName ?: return")

            // runCreation = true marks this offer as opened from onPay, unlike the one fetchPrice
            // shows on load, so accepting it continues the payment.
            val offer = ShowMotherAndChildOffer(
                personInfo = personInfo,
                contractDocumentSize = documentSize,
                contractDocumentUrl = documentUrl,
                contractDocumentFileName = documentFileName,
                runCreation = true
            )

            Timber.d("after offer")

            viewStateRelay.accept(
                ConsultationPaymentViewState(
                    loading = null,
                    content = null,
                    refreshing = null,
                    refreshEnabled = null,
                    paymentMethodVisible = null,
                    showMotherAndChildOffer = offer,
                    showAgreement = null,
                    showMotherAndChildTermsOfAgreement = null,
                    promoCodeInput = null,
                    comboSubscription = null,
                    priceHistory = null,
                    navigationToConsultationListScreen = null,
                    navigationToPaymentWebScreen = null,
                    navigationToPaymentCardsScreen = null
                )
            )

            return
        } else {
            Timber.d("NOT contract.showCreateContractPopup && motherAndChildOfferAccepted.not()")

            // Copied to a local val so the null check still holds inside the lambdas below.
            val localAgreement = agreement

            // Second check: an agreement is pending. Without a clinicId or patient id no popup is
            // emitted, but the method still returns, so payment stays blocked.
            if (localAgreement != null && !agreementAccepted) {
                data.clinicId?.let {
                    profile?.mId?.let { patientId ->
                        viewStateRelay.accept(
                            ConsultationPaymentViewState(
                                loading = false,
                                content = true,
                                refreshing = null,
                                refreshEnabled = null,
                                paymentMethodVisible = null,
                                showMotherAndChildOffer = null,
                                showAgreement = ShowAgreement(
                                    agreement = localAgreement,
                                    clinicId = it,
                                    patientId = patientId,
                                    runCreation = true
                                ),
                                showMotherAndChildTermsOfAgreement = null,
                                promoCodeInput = null,
                                comboSubscription = null,
                                priceHistory = null,
                                navigationToConsultationListScreen = null,
                                navigationToPaymentWebScreen = null,
                                navigationToPaymentCardsScreen = null
                            )
                        )
                    }
                }

                return
            }

            // Third check: a deposit needs the terms accepted first. The text comes from
            // midContract and is null when there is no midContract.
            if (selectedPaymentType == PaymentType.DEPOSIT && motherAndChildTermsOfAgreementAccepted.not()) {
                Timber.d("selectedPaymentType == PaymentType.DEPOSIT && motherAndChildTermsOfAgreementAccepted.not()")
                Timber.d("contract.midContract?.termsOfAgreementText = ${contract.midContract?.termsOfAgreementText}")

                val state = ConsultationPaymentViewState(
                    loading = null,
                    content = null,
                    refreshing = null,
                    refreshEnabled = null,
                    paymentMethodVisible = null,
                    showMotherAndChildOffer = null,
                    showAgreement = null,
                    showMotherAndChildTermsOfAgreement = contract.midContract?.termsOfAgreementText,
                    promoCodeInput = null,
                    comboSubscription = null,
                    priceHistory = null,
                    navigationToConsultationListScreen = null,
                    navigationToPaymentWebScreen = null,
                    navigationToPaymentCardsScreen = null
                )

                viewStateRelay.accept(state)

                Timber.d("after viewStateRelay.accept showMotherAndChildTermsOfAgreement ")

                return
            }

            // Only a deposit links the contract id; every other type sends null.
            val contractId = when (selectedPaymentType) {
                PaymentType.DEPOSIT -> {
                    contract.midContract?.contractId
                }
                else -> {
                    null
                }
            }

            // The combo id is included only for COMBO, under the rules in getComboId.
            val comboId = getComboId(
                paymentComboInfo = comboInfo,
                paymentType = selectedPaymentType,
                comboSubscriptionSelected = comboSubscriptionSelected
            )

            // Arguments are positional, so their order must match the CreateConsultationRequest
            // constructor. appliedPromoCode is the last accepted code, and paymentType.value
            // carries the chosen type.
            val request = CreateConsultationRequest(
                data.body,
                data.doctorId,
                data.time,
                data.day,
                data.communicationMethod,
                appliedPromoCode,
                contractId,
                data.files,
                data.audioRecords,
                data.examinations,
                application.appVersion,
                comboId,
                paymentType.value
            )

            // Read once here, so the branches below split on the price shown when the user tapped
            // pay. Example: a history ending in 0, or no entry for the type, goes the free way; a
            // history ending in 800 goes the paid way.
            val consultationPrice = getCurrentPrice()

            // share lets the three subscriptions below use one createConsultation call instead of
            // each sending its own request.
            val requestCreateConsultation = repository.createConsultation(request)
                .doOnNext {
                    // Placed upstream of share, so the analytics event fires once per created
                    // consultation and only on success.
                    reportEventToYandexMetrica()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    viewStateRelay.accept(
                        ConsultationPaymentViewState(
                            loading = true,
                            content = false,
                            refreshing = null,
                            refreshEnabled = null,
                            paymentMethodVisible = null,
                            showMotherAndChildOffer = null,
                            showAgreement = null,
                            showMotherAndChildTermsOfAgreement = null,
                            promoCodeInput = null,
                            comboSubscription = null,
                            priceHistory = null,
                            navigationToConsultationListScreen = null,
                            navigationToPaymentWebScreen = null,
                            navigationToPaymentCardsScreen = null
                        )
                    )
                }
                .observeOn(Schedulers.io())
                .share()

            // Subscriptions left from an earlier tap are dropped before the new ones are set up.
            withoutPaymentDisposable?.disposeSafe()

            // Free consultation: no price or a zero price
            withoutPaymentDisposable = requestCreateConsultation
                .filter { consultationPrice == null || consultationPrice == 0L }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A free consultation needs no payment, so the view goes straight to the
                    // consultation list.
                    viewStateRelay.accept(
                        ConsultationPaymentViewState(
                            loading = null,
                            content = null,
                            refreshing = null,
                            refreshEnabled = null,
                            paymentMethodVisible = null,
                            showMotherAndChildOffer = null,
                            showAgreement = null,
                            showMotherAndChildTermsOfAgreement = null,
                            promoCodeInput = null,
                            comboSubscription = null,
                            priceHistory = null,
                            navigationToConsultationListScreen = Unit,
                            navigationToPaymentWebScreen = null,
                            navigationToPaymentCardsScreen = null
                        )
                    )
                }, {
                    // On error the content is shown again. Consent flags that are already set stay
                    // set, so a retry goes straight to creation.
                    ErrorHelper.handleError(application, it, TAG)

                    viewStateRelay.accept(
                        ConsultationPaymentViewState(
                            loading = false,
                            content = true,
                            refreshing = null,
                            refreshEnabled = null,
                            paymentMethodVisible = null,
                            showMotherAndChildOffer = null,
                            showAgreement = null,
                            showMotherAndChildTermsOfAgreement = null,
                            promoCodeInput = null,
                            comboSubscription = null,
                            priceHistory = null,
                            navigationToConsultationListScreen = null,
                            navigationToPaymentWebScreen = null,
                            navigationToPaymentCardsScreen = null
                        )
                    )
                })

            // Also shared, so getPaymentCards is called once and both card branches below see the
            // same pair of request id and card list.
            // An error from createConsultation itself is handled once, by the free branch above.
            val requestCreateConsultationWithPayment = requestCreateConsultation
                .onErrorResumeNext(Observable.empty())
                .filter { consultationPrice != null && consultationPrice > 0L }
                .flatMap { response ->
                    repository.getPaymentCards()
                        .map { cardsResponse -> response.requestId to cardsResponse.cards }
                }
                .share()

            getPaymentUrlDisposable?.disposeSafe()

            // Empty card list: the request id is passed to initPayment, and the returned url goes
            // to the web payment screen.
            getPaymentUrlDisposable = requestCreateConsultationWithPayment
                .filter { it.second.isEmpty() }
                .map { PaymentInitRequest(it.first) }
                .flatMap {
                    // initPayment is called only on this branch, so users with saved cards never
                    // get a payment url from here.
                    repository.initPayment(it)
                }
                .map { it.url }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    viewStateRelay.accept(
                        ConsultationPaymentViewState(
                            loading = null,
                            content = null,
                            refreshing = null,
                            refreshEnabled = null,
                            paymentMethodVisible = null,
                            showMotherAndChildOffer = null,
                            showAgreement = null,
                            showMotherAndChildTermsOfAgreement = null,
                            promoCodeInput = null,
                            comboSubscription = null,
                            priceHistory = null,
                            navigationToConsultationListScreen = null,
                            navigationToPaymentWebScreen = it,
                            navigationToPaymentCardsScreen = null
                        )
                    )
                }, {
                    // Errors from getPaymentCards or initPayment end up here and bring the content
                    // back.
                    ErrorHelper.handleError(application, it, TAG)

                    viewStateRelay.accept(
                        ConsultationPaymentViewState(
                            loading = false,
                            content = true,
                            refreshing = null,
                            refreshEnabled = null,
                            paymentMethodVisible = null,
                            showMotherAndChildOffer = null,
                            showAgreement = null,
                            showMotherAndChildTermsOfAgreement = null,
                            promoCodeInput = null,
                            comboSubscription = null,
                            priceHistory = null,
                            navigationToConsultationListScreen = null,
                            navigationToPaymentWebScreen = null,
                            navigationToPaymentCardsScreen = null
                        )
                    )
                })

            getPaymentCardsDisposable?.disposeSafe()

            // Saved cards exist: the request id, not the card list, is passed on to the cards
            // screen.
            getPaymentCardsDisposable = requestCreateConsultationWithPayment
                .filter { it.second.isNotEmpty() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    viewStateRelay.accept(
                        ConsultationPaymentViewState(
                            loading = null,
                            content = null,
                            refreshing = null,
                            refreshEnabled = null,
                            paymentMethodVisible = null,
                            showMotherAndChildOffer = null,
                            showAgreement = null,
                            showMotherAndChildTermsOfAgreement = null,
                            promoCodeInput = null,
                            comboSubscription = null,
                            priceHistory = null,
                            navigationToConsultationListScreen = null,
                            navigationToPaymentWebScreen = null,
                            navigationToPaymentCardsScreen = it.first
                        )
                    )
                }, {
                    ErrorHelper.handleError(application, it, TAG)

                    viewStateRelay.accept(
                        ConsultationPaymentViewState(
                            loading = false,
                            content = true,
                            refreshing = null,
                            refreshEnabled = null,
                            paymentMethodVisible = null,
                            showMotherAndChildOffer = null,
                            showAgreement = null,
                            showMotherAndChildTermsOfAgreement = null,
                            promoCodeInput = null,
                            comboSubscription = null,
                            priceHistory = null,
                            navigationToConsultationListScreen = null,
                            navigationToPaymentWebScreen = null,
                            navigationToPaymentCardsScreen = null
                        )
                    )
                })
        }
    }

    //endregion

    //region private methods

    private fun fetchPrice() {
        // Loads prices, payment types, combo data and contract data for the doctor. Without a
        // doctor id no request is made and the screen keeps its initial state.
        val data = consultationData ?: return
        val doctorId = data.doctorId ?: return

        fetchPriceDisposable?.disposeSafe()

        fetchPriceDisposable = repository.requestPrice(doctorId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                viewStateRelay.accept(
                    ConsultationPaymentViewState(
                        loading = true,
                        content = false,
                        refreshing = null,
                        refreshEnabled = null,
                        paymentMethodVisible = null,
                        showMotherAndChildOffer = null,
                        showAgreement = null,
                        showMotherAndChildTermsOfAgreement = null,
                        promoCodeInput = null,
                        comboSubscription = null,
                        priceHistory = null,
                        navigationToConsultationListScreen = null,
                        navigationToPaymentWebScreen = null,
                        navigationToPaymentCardsScreen = null
                    )
                )
            }
            .subscribe({
                // These three are cached for later payment choices, the promo flow and onPay.
                allowedPaymentTypes = it.allowedPaymentTypes
                priceHistory = it.priceHistory
                comboInfo = it.comboInfo

                // The combo checkbox starts unselected on every load, so the default is
                // WITHOUT_OPTIONS whenever the combo is offered as first.
                val (paymentType, isComboSubscriptionVisible) = getDefaultPaymentTypeAndIsComboVisible(
                    allowedPaymentTypes = allowedPaymentTypes,
                    isComboSubscriptionSelected = false
                )
                val isDepositPaymentTypeAvailable = it.allowedPaymentTypes.contains(PaymentType.DEPOSIT)

                // Stored whole, so onPay can reopen the offer, use midContract for a deposit and
                // show its terms later.
                motherAndChildContract = MotherAndChildContract(
                    showCreateContractPopup = it.showCreateContractPopup,
                    midContract = it.midContract,
                    personInfo = it.personInfo,
                    contractDocumentSize = it.contractDocumentSize,
                    contractDocumentUrl = it.contractDocumentUrl,
                    contractDocumentFileName = it.contractDocumentFileName
                )

                selectedPaymentType = paymentType

                // Shown on load when the server asks for a contract. runCreation is left at its
                // default here, while onPay sets it to true.
                val motherAndChildOffer = if (it.showCreateContractPopup) {
                    ShowMotherAndChildOffer(
                        personInfo = it.personInfo,
                        contractDocumentSize = it.contractDocumentSize,
                        contractDocumentUrl = it.contractDocumentUrl,
                        contractDocumentFileName = it.contractDocumentFileName
                    )
                } else {
                    null
                }

                // refreshEnabled is set to false here and loading is left null; the emissions
                // below, or onPromoCodeApply's callbacks, end the loading state.
                viewStateRelay.accept(
                    ConsultationPaymentViewState(
                        loading = null,
                        content = null,
                        refreshing = null,
                        refreshEnabled = false,
                        paymentMethodVisible = isDepositPaymentTypeAvailable,
                        showMotherAndChildOffer = motherAndChildOffer,
                        showAgreement = null,
                        showMotherAndChildTermsOfAgreement = null,
                        promoCodeInput = null,
                        comboSubscription = ComboSubscription(
                            visible = isComboSubscriptionVisible,
                            selected = null
                        ),
                        priceHistory = createPriceHistory(priceHistory, paymentType),
                        navigationToConsultationListScreen = null,
                        navigationToPaymentWebScreen = null,
                        navigationToPaymentCardsScreen = null
                    )
                )

                // A code applied earlier is read back from AppliedPromoCodeManager and sent again,
                // so a reload keeps the discount.
                val lastPromoCode = AppliedPromoCodeManager.value
                if (lastPromoCode.isNullOrBlank()) {
                    viewStateRelay.accept(
                        ConsultationPaymentViewState(
                            loading = false,
                            content = true,
                            refreshing = null,
                            refreshEnabled = null,
                            paymentMethodVisible = null,
                            showMotherAndChildOffer = null,
                            showAgreement = null,
                            showMotherAndChildTermsOfAgreement = null,
                            promoCodeInput = null,
                            comboSubscription = null,
                            priceHistory = null,
                            navigationToConsultationListScreen = null,
                            navigationToPaymentWebScreen = null,
                            navigationToPaymentCardsScreen = null
                        )
                    )
                } else {
                    // onPromoCodeApply starts its own request and emits its own loading state. The
                    // emission that follows at once passes the old code as the input's hint.
                    onPromoCodeApply(value = lastPromoCode, comboSubscriptionSelected = false)

                    val input = PromoCodeInput(
                        visible = null,
                        hint = lastPromoCode,
                        state = null,
                        error = null,
                        hideKeyboard = null
                    )
                    viewStateRelay.accept(
                        ConsultationPaymentViewState(
                            loading = null,
                            content = null,
                            refreshing = null,
                            refreshEnabled = null,
                            paymentMethodVisible = null,
                            showMotherAndChildOffer = null,
                            showAgreement = null,
                            showMotherAndChildTermsOfAgreement = null,
                            promoCodeInput = input,
                            comboSubscription = null,
                            priceHistory = null,
                            navigationToConsultationListScreen = null,
                            navigationToPaymentWebScreen = null,
                            navigationToPaymentCardsScreen = null
                        )
                    )
                }

                // Checked against the data from requestPrice, because the promo request above has
                // not answered yet. Example: a default-type history ending in 0 hides the promo
                // input with an empty hint, while a null price leaves it alone.
                val currentPrice = getCurrentPrice()
                if (currentPrice != null && currentPrice == 0L) {
                    val input = PromoCodeInput(
                        visible = false,
                        hint = "",
                        state = null,
                        error = null,
                        hideKeyboard = null
                    )

                    viewStateRelay.accept(
                        ConsultationPaymentViewState(
                            loading = null,
                            content = null,
                            refreshing = null,
                            refreshEnabled = null,
                            paymentMethodVisible = null,
                            showMotherAndChildOffer = null,
                            showAgreement = null,
                            showMotherAndChildTermsOfAgreement = null,
                            promoCodeInput = input,
                            comboSubscription = null,
                            priceHistory = null,
                            navigationToConsultationListScreen = null,
                            navigationToPaymentWebScreen = null,
                            navigationToPaymentCardsScreen = null
                        )
                    )
                }
            }, {
                // A failed load hides the content and enables refresh, so the user can retry
                // through onRefresh.
                ErrorHelper.handleError(application, it, TAG)

                viewStateRelay.accept(
                    ConsultationPaymentViewState(
                        loading = false,
                        content = false,
                        refreshing = null,
                        refreshEnabled = true,
                        paymentMethodVisible = null,
                        showMotherAndChildOffer = null,
                        showAgreement = null,
                        showMotherAndChildTermsOfAgreement = null,
                        promoCodeInput = null,
                        comboSubscription = null,
                        priceHistory = null,
                        navigationToConsultationListScreen = null,
                        navigationToPaymentWebScreen = null,
                        navigationToPaymentCardsScreen = null
                    )
                )
            })
    }

    /**
     * Looks for an unsigned agreement that must be accepted before paying. It needs clinicId and
     * the profile's patient id; without either, no request is made and agreement keeps its value.
     */
    private fun getNotSignAgreements() {
        val data = consultationData ?: return
        val clinicId = data.clinicId ?: return
        val patientId = profile?.mId ?: return

        getNotSignAgreementsDisposable?.disposeSafe()

        getNotSignAgreementsDisposable = repository.getNotSignAgreements(patientId, clinicId, 1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                viewStateRelay.accept(
                    ConsultationPaymentViewState(
                        loading = true,
                        content = false,
                        refreshing = null,
                        refreshEnabled = null,
                        paymentMethodVisible = null,
                        showMotherAndChildOffer = null,
                        showAgreement = null,
                        showMotherAndChildTermsOfAgreement = null,
                        promoCodeInput = null,
                        comboSubscription = null,
                        priceHistory = null,
                        navigationToConsultationListScreen = null,
                        navigationToPaymentWebScreen = null,
                        navigationToPaymentCardsScreen = null
                    )
                )
            }
            .subscribe({
                // Only the first item of the list is checked. A matching agreement at a later
                // index is ignored, and a non-matching result leaves any previously stored
                // agreement in place.
                if (it.isNotEmpty() && it[0].agreementId == SCANDINAVIA_ID) {
                    agreement = it[0]
                }

                // The popup shown on load has runCreation false, so accepting it only records
                // consent and returns to the content.
                val showAgreement = if (it.isNotEmpty() && it[0].agreementId == SCANDINAVIA_ID) {
                    ShowAgreement(
                        agreement = it[0],
                        clinicId = clinicId,
                        patientId = patientId,
                        runCreation = false
                    )
                } else {
                    null
                }

                viewStateRelay.accept(
                    ConsultationPaymentViewState(
                        loading = false,
                        content = true,
                        refreshing = null,
                        refreshEnabled = null,
                        paymentMethodVisible = null,
                        showMotherAndChildOffer = null,
                        showAgreement = showAgreement,
                        showMotherAndChildTermsOfAgreement = null,
                        promoCodeInput = null,
                        comboSubscription = null,
                        priceHistory = null,
                        navigationToConsultationListScreen = null,
                        navigationToPaymentWebScreen = null,
                        navigationToPaymentCardsScreen = null
                    )
                )
            }, {
                // Same retry state as a failed price load: content hidden, refresh enabled.
                ErrorHelper.handleError(application, it, TAG)

                viewStateRelay.accept(
                    ConsultationPaymentViewState(
                        loading = false,
                        content = false,
                        refreshing = null,
                        refreshEnabled = true,
                        paymentMethodVisible = null,
                        showMotherAndChildOffer = null,
                        showAgreement = null,
                        showMotherAndChildTermsOfAgreement = null,
                        promoCodeInput = null,
                        comboSubscription = null,
                        priceHistory = null,
                        navigationToConsultationListScreen = null,
                        navigationToPaymentWebScreen = null,
                        navigationToPaymentCardsScreen = null
                    )
                )
            })
    }

    /**
     * Picks the payment type and whether to show the combo checkbox; it never returns DEPOSIT. If
     * COMBO is not allowed, the result is WITHOUT_OPTIONS with the checkbox hidden. If
     * comboInfo.isFirst is false, COMBO is forced with the checkbox hidden. If isFirst is true,
     * the checkbox is shown and the result is COMBO when selected, otherwise WITHOUT_OPTIONS.
     */
    private fun getDefaultPaymentTypeAndIsComboVisible(
        allowedPaymentTypes: List<PaymentType>?,
        isComboSubscriptionSelected: Boolean
    ): Pair<PaymentType, Boolean> {
        // Reads the field rather than a parameter, so callers must update comboInfo before
        // calling.
        val comboInfo = this.comboInfo
        return if (allowedPaymentTypes != null && comboInfo != null) {
            if (allowedPaymentTypes.contains(PaymentType.COMBO).not()) {
                PaymentType.WITHOUT_OPTIONS to false
            } else if (comboInfo.isFirst.not()) {
                PaymentType.COMBO to false
            } else {
                if (isComboSubscriptionSelected) {
                    PaymentType.COMBO to true
                } else {
                    PaymentType.WITHOUT_OPTIONS to true
                }
            }
        } else {
            // A missing type list or missing comboInfo falls back to WITHOUT_OPTIONS with the
            // checkbox hidden.
            PaymentType.WITHOUT_OPTIONS to false
        }
    }

    /**
     * Builds the price rows from the history of the selected type's entry. A null list or no
     * matching entry gives an empty list.
     */
    private fun createPriceHistory(
        items: List<PriceHistoryItem>?,
        selectedPaymentType: PaymentType?
    ): List<PriceHistoryViewItem> {
        return if (items != null) {
            val item = items.firstOrNull { it.paymentType == selectedPaymentType } ?: return emptyList()

            // Example: a history of 1000 then 800 gives 1000 struck through and not total, then
            // 800 marked isTotalPrice. A single-step history gives one plain row not marked as
            // total.
            item.history.mapIndexed { index, historyItem ->
                val price = PSStringUtils.buildPriceWithSpace(historyItem.price)
                // The price is formatted by PSStringUtils first, and the span then covers the full
                // length of that formatted text.
                val spannable = SpannableStringBuilder(price)

                when {
                    // Checked first, so in a history of two or more steps every step before the
                    // last is struck through.
                    index < item.history.lastIndex -> {
                        spannable.setSpan(
                            StrikethroughSpan(),
                            0,
                            price.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )

                        PriceHistoryViewItem(
                            title = historyItem.text,
                            value = spannable,
                            isTotalPrice = false
                        )
                    }
                    item.history.size == 1 -> {
                        PriceHistoryViewItem(
                            title = historyItem.text,
                            value = spannable,
                            isTotalPrice = false
                        )
                    }
                    else -> {
                        PriceHistoryViewItem(
                            title = historyItem.text,
                            value = spannable,
                            isTotalPrice = true
                        )
                    }
                }
            }
        } else {
            emptyList()
        }
    }

    /**
     * Returns null without comboInfo, and null for any type other than COMBO. For COMBO it returns
     * the id when comboInfo.isFirst is false or the subscription is selected, and null when
     * isFirst is true and it is not selected. Example: isFirst true with selected false gives
     * null; isFirst false gives the id either way.
     */
    private fun getComboId(
        paymentComboInfo: PaymentComboInfo?,
        paymentType: PaymentType?,
        comboSubscriptionSelected: Boolean,
    ): String? {
        if (paymentComboInfo == null) return null

        if (paymentType != PaymentType.COMBO) {
            return null
        }

        return if (paymentComboInfo.isFirst && comboSubscriptionSelected) {
            paymentComboInfo.id
        } else if (paymentComboInfo.isFirst.not() || comboSubscriptionSelected) {
            if (paymentComboInfo.isFirst) {
                null
            } else {
                paymentComboInfo.id
            }
        } else {
            null
        }
    }

    /**
     * Last price in the selected type's history, the same value shown as the total. Example: 1000
     * then 800 gives 800. No priceHistory, no matching entry or an empty history gives null, which
     * onPay treats as free.
     */
    private fun getCurrentPrice(): Long? {
        return priceHistory
            ?.firstOrNull { it.paymentType == selectedPaymentType }
            ?.history
            ?.lastOrNull()
            ?.price
    }

    /**
     * Checks the flags in order, so when more than one is true only the first is reported; with
     * none true, no event is sent.
     */
    private fun reportEventToYandexMetrica() {
        if (isFromWrite) {
            PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.CONSULTATION_WRITE)
        } else if (isFromDoctorList) {
            PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.CONSULTATION_DOCTOR_LIST)
        } else if (isFromMainPage) {
            PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.CONSULTATION_MAINPAGE)
        }
    }

    //endregion

    override fun onCleared() {
        // All eight request disposables are disposed here, so no callback emits into the relay
        // after the ViewModel is cleared.
        super.onCleared()

        fetchPriceDisposable?.disposeSafe()
        applyPromoCodeDisposable?.disposeSafe()
        getPaymentUrlDisposable?.disposeSafe()
        getPaymentCardsDisposable?.disposeSafe()
        withoutPaymentDisposable?.disposeSafe()
        motherAndChildOfferDisposable?.disposeSafe()
        getNotSignAgreementsDisposable?.disposeSafe()
        userAgreementDisposable?.disposeSafe()
    }
}
