/*
 * Drives the legacy consultation details screen. It keeps the consultation's id, specialization,
 * date, promo code and price, and calls the repository for the rating, the last payment info,
 * promo codes, pay attempts, saved cards and cancellation. Each outcome is pushed to the view as a
 * new RequestInformationLegacyViewState on a BehaviorRelay. onCreate must run first, because it
 * stores the ids and date the other actions read. onPayForConsultationClick or onPromoCodeApply
 * then store the promo code and price, which onPaymentApply uses to pick free completion, web
 * payment or card selection.
 */
package ru.zalmevia.mobile.patient.requestinformation

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.ViewModel

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Request.payturepayment.PaymentInitRequest
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment.PaymentType
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment.PriceHistoryItem
import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.cards.PaymentCard
import ru.zalmevia.mobile.patient.createrequest.model.PriceTitleValue
import ru.zalmevia.mobile.patient.data.model.ConsultationStatus
import ru.zalmevia.mobile.patient.data.network.request.CancelConsultationRequest
import ru.zalmevia.mobile.patient.data.network.request.NewPayAttemptRequest
import ru.zalmevia.mobile.patient.data.repository.DataRepository
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils
import ru.zalmevia.mobile.patient.ui.common.disposeSafe
import ru.zalmevia.mobile.patient.utils.ErrorHelper

/**
 * Takes the application for toasts, colour resources and error reporting, and the repository for
 * every network call.
 */
class RequestInformationLegacyViewModel @Inject constructor(
    private val application: PSApplication,
    private val repository: DataRepository
) : ViewModel() {

    companion object {
        /**
         * Simple class name, used as the tag for Log.e and ErrorHelper.handleError.
         */
        private val TAG = RequestInformationLegacyViewModel::class.java.simpleName
    }

    /**
     * As a BehaviorRelay it hands its latest value to each new subscriber. Every emission here is
     * a fresh state object that carries only the fields that step sets.
     */
    private val viewStateRelay = BehaviorRelay.create<RequestInformationLegacyViewState>()
    /**
     * Null until onCreate runs. fetchRating and onPaymentApply do nothing while it is null,
     * whereas onPayForConsultationClick asserts it with !!.
     */
    private var consultationId: Long? = null
    /**
     * Set in onCreate. onPromoCodeApply sends no request while it is null.
     */
    private var doctorSpecializationId: Long? = null
    /**
     * Promo code the server last accepted, set from the last pay info or after a successful apply,
     * and sent with the next pay attempt.
     */
    private var promoCode: String? = null
    /**
     * Consultation date in epoch milliseconds, asserted non-null when navigating to web payment or
     * card selection.
     */
    private var date: Long? = null
    /**
     * Price from the last WITHOUT_OPTIONS history entry. In onPaymentApply, null or 0 completes
     * without payment and above 0 leads to cards or web payment.
     */
    private var price: Long? = null

    /**
     * One handle per request chain. Each is disposed before its chain restarts, so repeating an
     * action drops the earlier request's result, and onCleared disposes all seven.
     */
    private var ratingDisposable: Disposable? = null
    private var getPayInfoDisposable: Disposable? = null
    private var promoCodeDisposable: Disposable? = null
    private var withoutPaymentDisposable: Disposable? = null
    private var paymentUrlDisposable: Disposable? = null
    private var paymentCardsDisposable: Disposable? = null
    private var cancelConsultationDisposable: Disposable? = null

    /**
     * Read-only view of the relay for the screen to subscribe to.
     */
    val viewState: Observable<RequestInformationLegacyViewState> = viewStateRelay

    fun onCreate(
        consultationId: Long,
        doctorSpecializationId: Long,
        date: String,
        status: ConsultationStatus,
        fromPushNotification: Boolean
    ) {
        this.consultationId = consultationId
        this.doctorSpecializationId = doctorSpecializationId
        // Converted to milliseconds once here so both payment navigations can pass the same value.
        this.date = PSDateUtils.dateStringToCalendar(date).timeInMillis
        // The payment block shows only for NO_PAYMENT, while cancel is also offered for OPEN. For
        // example, status OPEN gives paymentVisible false and cancelVisible true.
        val isPayerClosed = status == ConsultationStatus.NO_PAYMENT
        val doesClientHavePendingPayment = status == ConsultationStatus.NO_PAYMENT
                || status == ConsultationStatus.OPEN
        // The first state starts the promo code field as INACTIVE.
        viewStateRelay.accept(
            RequestInformationLegacyViewState(
                paymentVisible = isPayerClosed,
                paymentInput = PaymentInput(promoCode = PaymentPromoCode(state = PaymentPromoCodeState.INACTIVE)),
                cancelVisible = doesClientHavePendingPayment
            )
        )
        // The rating is queried only for CLOSED; other statuses leave rateVisible unset in this
        // state.
        if (status == ConsultationStatus.CLOSED) {
            fetchRating()
        }
    }

    /**
     * Turns the rating lookup into a flag for the rate button. A successful response maps to
     * false, HTTP 409 maps to true, and any other error goes to ErrorHelper with no new state.
     * Because the button is hidden as soon as the request subscribes, it stays hidden while
     * loading and after such an error.
     */
    private fun fetchRating() {
        consultationId?.let { consultationId ->
            ratingDisposable?.disposeSafe()
            ratingDisposable = repository.getConsultationRating(consultationId)
                .map { false }
                .onErrorResumeNext { error: Throwable ->
                    if (error is HttpException) {
                        val code = error.code()
                        // 409 is the only error code treated as a result, and it is the only way
                        // rateVisible becomes true.
                        if (code == 409) {
                            Observable.just(true)
                        } else {
                            return@onErrorResumeNext Observable.error(error)
                        }
                    } else {
                        return@onErrorResumeNext Observable.error(error)
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    viewStateRelay.accept(
                        RequestInformationLegacyViewState(
                            rateVisible = false
                        )
                    )
                }
                .subscribe({
                    viewStateRelay.accept(
                        RequestInformationLegacyViewState(
                            rateVisible = it
                        )
                    )
                }, { error ->
                    ErrorHelper.handleError(application, error, TAG)
                })
        }
    }

    /**
     * Emits only a navigation marker and makes no request.
     */
    fun onRateClick() {
        viewStateRelay.accept(
            RequestInformationLegacyViewState(
                navigationToRating = Unit
            )
        )
    }

    /**
     * Re-runs the rating query so the rate button reflects the state after rating.
     */
    fun onRatingFinished() {
        fetchRating()
    }

    /**
     * true means the panel is already open, so it just collapses with no request. Otherwise the
     * last pay info is loaded to fill the panel.
     */
    fun onPayForConsultationClick(selected: Boolean) {
        if (selected) {
            viewStateRelay.accept(
                RequestInformationLegacyViewState(
                    paymentExpanded = false
                )
            )
            return
        }
        getPayInfoDisposable?.disposeSafe()
        getPayInfoDisposable = repository.getLastPayInfo(consultationId!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Spinner on and content hidden while the request is in flight; every result
                // branch turns the spinner off.
                viewStateRelay.accept(
                    RequestInformationLegacyViewState(
                        loading = true,
                        content = false
                    )
                )
            }
            .subscribe({ lastPayInfoResponse ->
                if (lastPayInfoResponse.isLastPaySuccess) {
                    viewStateRelay.accept(
                        RequestInformationLegacyViewState(
                            loading = false,
                            reload = Unit
                        )
                    )
                } else {
                    // These two fields feed onPaymentApply. A WITHOUT_OPTIONS history of 1000 then
                    // 800 leaves price at 800, and a non-blank promo code here is sent with the
                    // next pay attempt.
                    promoCode = lastPayInfoResponse.promocode
                    price = getCurrentPrice(lastPayInfoResponse.priceHistory)
                    viewStateRelay.accept(
                        RequestInformationLegacyViewState(
                            loading = false,
                            content = true,
                            paymentExpanded = true,
                            paymentInput = PaymentInput(
                                visible = true,
                                fullPrice = createFullPrice(lastPayInfoResponse.priceHistory),
                                priceHistory = createPriceHistory(lastPayInfoResponse.priceHistory),
                                promoCode = PaymentPromoCode(
                                    value = lastPayInfoResponse.promocode,
                                    state = if (lastPayInfoResponse.promocode.isNullOrBlank()) {
                                        // A promo code already on the payment is shown as applied;
                                        // none leaves the field inactive.
                                        PaymentPromoCodeState.INACTIVE
                                    } else {
                                        PaymentPromoCodeState.SUCCESS
                                    }
                                )
                            ),
                            paymentError = PaymentError(
                                visible = false
                            )
                        )
                    )
                }
            }, { error ->
                Log.e(TAG, error.toString())
                // A null message from ErrorHelper is handled as lost connectivity: the panel
                // collapses and a no_internet toast shows. A message instead opens the panel with
                // the input hidden and the error text shown.
                val message = ErrorHelper.getErrorMessage(error)
                if (message == null) {
                    viewStateRelay.accept(
                        RequestInformationLegacyViewState(
                            loading = false,
                            content = true,
                            paymentExpanded = false
                        )
                    )
                    Toast.makeText(
                        application,
                        R.string.no_internet,
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    viewStateRelay.accept(
                        RequestInformationLegacyViewState(
                            loading = false,
                            content = true,
                            paymentExpanded = true,
                            paymentInput = PaymentInput(visible = false),
                            paymentError = PaymentError(
                                visible = true,
                                message = message
                            )
                        )
                    )
                }
            })
    }

    /**
     * Any edit puts the promo field back to ACTIVE, replacing an earlier SUCCESS or ERROR state.
     */
    fun onPromoCodeTextChange() {
        viewStateRelay.accept(
            RequestInformationLegacyViewState(
                paymentInput = PaymentInput(
                    promoCode = PaymentPromoCode(
                        state = PaymentPromoCodeState.ACTIVE
                    )
                )
            )
        )
    }

    fun onPromoCodeApply(value: String) {
        doctorSpecializationId?.let { doctorSpecializationId ->
            val promoCode = if (value.isBlank()) null else value
            promoCodeDisposable?.disposeSafe()
            promoCodeDisposable = repository.promoCode(doctorSpecializationId, promoCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // The keyboard is hidden when the request starts, together with the spinner.
                    viewStateRelay.accept(
                        RequestInformationLegacyViewState(
                            loading = true,
                            content = false,
                            hideKeyboard = Unit
                        )
                    )
                }
                .subscribe({ paymentPromoCodeResponse ->
                    this@RequestInformationLegacyViewModel.promoCode = promoCode
                    // The stored code and price change only on success. After an ERROR, the next
                    // pay attempt still uses the previously accepted code and price.
                    price = getCurrentPrice(paymentPromoCodeResponse.priceHistory)
                    viewStateRelay.accept(
                        RequestInformationLegacyViewState(
                            loading = false,
                            content = true,
                            paymentInput = PaymentInput(
                                fullPrice = createFullPrice(paymentPromoCodeResponse.priceHistory),
                                priceHistory = createPriceHistory(paymentPromoCodeResponse.priceHistory),
                                promoCode = PaymentPromoCode(
                                    state = if (promoCode.isNullOrBlank()) {
                                        PaymentPromoCodeState.INACTIVE
                                    } else {
                                        PaymentPromoCodeState.SUCCESS
                                    }
                                )
                            )
                        )
                    )
                }, { error ->
                    Log.e(TAG, error.toString())
                    val message = ErrorHelper.getErrorMessage(error)
                    // Without a message, the field keeps its state and only a toast reports the
                    // failure. With one, the field turns ERROR and shows the message.
                    if (message == null) {
                        viewStateRelay.accept(
                            RequestInformationLegacyViewState(
                                loading = false,
                                content = true
                            )
                        )
                        Toast.makeText(
                            application,
                            R.string.no_internet,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        viewStateRelay.accept(
                            RequestInformationLegacyViewState(
                                loading = false,
                                content = true,
                                paymentInput = PaymentInput(
                                    promoCode = PaymentPromoCode(
                                        state = PaymentPromoCodeState.ERROR,
                                        error = message
                                    )
                                )
                            )
                        )
                    }
                })
        }
    }

    /**
     * Sends one pay attempt with the stored promo code and routes its result through three
     * branches keyed on the stored price and the saved-card list. For price 0: reload. For price
     * 500 and no cards: web payment. For price 500 and one card: card selection.
     */
    fun onPaymentApply() {
        consultationId?.let { consultationId ->
            val body = NewPayAttemptRequest(consultationId, promoCode)
            // publish().autoConnect(2) sends one pay-attempt request, and only once the chain below
            // and the card list have both subscribed, so neither misses its result.
            val payAttempt = repository.newPayAttempt(body)
                .publish()
                .autoConnect(2)
            withoutPaymentDisposable?.disposeSafe()
            // Free branch: passes only when price is null or 0, read at the moment the attempt's
            // result arrives, and then asks the screen to reload.
            withoutPaymentDisposable = payAttempt
                .filter {
                    price == null || price == 0L
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    viewStateRelay.accept(
                        RequestInformationLegacyViewState(
                            loading = true,
                            content = false
                        )
                    )
                }.subscribe({
                    viewStateRelay.accept(
                        RequestInformationLegacyViewState(
                            loading = false,
                            reload = Unit
                        )
                    )
                }, { error ->
                    ErrorHelper.handleError(application, error, TAG)
                    viewStateRelay.accept(
                        RequestInformationLegacyViewState(
                            loading = false,
                            content = true
                        )
                    )
                })
            // Paid branch: when price is above 0, the saved cards are fetched once and the list is
            // shared by the two subscribers below. A negative price passes neither this filter nor
            // the free one.
            val paymentCards: Observable<List<PaymentCard>> = payAttempt
                .filter { (price ?: 0L) > 0 }
                .flatMap {
                    repository.getPaymentCards()
                }
                .map { response -> response.cards }
                .publish()
                .autoConnect(2)
            paymentUrlDisposable?.disposeSafe()
            // With no saved card, a payment session is started for this consultation and its URL
            // opens the payment web page along with the stored date.
            paymentUrlDisposable = paymentCards
                .filter { it.isEmpty() }
                .map {
                    PaymentInitRequest(consultationId)
                }
                .flatMap {
                    repository.initPayment(it)
                }
                .map { initResponseDto ->
                    initResponseDto.url
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    viewStateRelay.accept(
                        RequestInformationLegacyViewState(
                            loading = true,
                            content = false
                        )
                    )
                }
                .subscribe({ link ->
                    viewStateRelay.accept(
                        RequestInformationLegacyViewState(
                            loading = false,
                            content = true,
                            navigationToPaymentWeb = NavigationToPaymentWeb(link, date!!)
                        )
                    )
                }, { error ->
                    ErrorHelper.handleError(application, error, TAG)
                    viewStateRelay.accept(
                        RequestInformationLegacyViewState(
                            loading = false,
                            content = true
                        )
                    )
                })
            // With at least one saved card, the screen goes to card selection with the id and
            // date. This subscription is the second one on the card list, which connects it; that
            // in turn is the second subscriber of payAttempt, so the request is sent only here.
            paymentCardsDisposable?.disposeSafe()
            paymentCardsDisposable = paymentCards
                .filter { !it.isEmpty() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    viewStateRelay.accept(
                        RequestInformationLegacyViewState(
                            loading = true,
                            content = false
                        )
                    )
                }.subscribe({
                    viewStateRelay.accept(
                        RequestInformationLegacyViewState(
                            loading = false,
                            content = true,
                            navigationToPaymentCards = NavigationToPaymentCards(
                                consultationId,
                                date!!
                            )
                        )
                    )
                }, { error ->
                    ErrorHelper.handleError(application, error, TAG)
                    viewStateRelay.accept(
                        RequestInformationLegacyViewState(
                            loading = false,
                            content = true
                        )
                    )
                })
        }
    }

    fun onCancelConsultationClick() {
        // Built from the nullable id as stored, so it is sent even if onCreate has not run.
        val body = CancelConsultationRequest(consultationId)
        cancelConsultationDisposable?.disposeSafe()
        // Both success and failure ask the screen to reload; a failure is also reported through
        // ErrorHelper first.
        cancelConsultationDisposable = repository.cancelConsultation(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                viewStateRelay.accept(
                    RequestInformationLegacyViewState(
                        loading = true,
                        content = false
                    )
                )
            }
            .subscribe({
                viewStateRelay.accept(
                    RequestInformationLegacyViewState(
                        loading = false,
                        reload = Unit
                    )
                )
            }, { error ->
                ErrorHelper.handleError(application, error, TAG)
                viewStateRelay.accept(
                    RequestInformationLegacyViewState(
                        loading = false,
                        reload = Unit
                    )
                )
            })
    }

    /**
     * Headline price from the first WITHOUT_OPTIONS entry, struck through when later entries
     * exist. A history of 1000 then 800 gives 1000 crossed out, and a single entry gives it plain.
     * A missing type or empty history gives an empty string.
     */
    private fun createFullPrice(list: List<PriceHistoryItem>): Spannable {
        val priceHistoryItem = list.find { it.paymentType == PaymentType.WITHOUT_OPTIONS }
        if (priceHistoryItem == null || priceHistoryItem.history.isEmpty()) {
            return SpannableString("")
        } else {
            val history = priceHistoryItem.history
            val price = PSStringUtils.buildPriceWithSpace(history[0].price)
            val spannableString = SpannableStringBuilder(price)
            if (history.size > 1) {
                spannableString.setSpan(
                    StrikethroughSpan(), 0, price.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            return spannableString
        }
    }

    /**
     * Lists every entry after the first, titled by its text. Entries before the last are struck
     * through, and the last, the same one getCurrentPrice returns, is coloured secondary_2. For
     * 1000, 800, 600 this gives 800 struck and 600 coloured; a one-entry history gives an empty
     * list.
     */
    private fun createPriceHistory(list: List<PriceHistoryItem>): List<PriceTitleValue> {
        val priceHistoryItem = list.find { it.paymentType == PaymentType.WITHOUT_OPTIONS }
        if (priceHistoryItem == null || priceHistoryItem.history.isEmpty()) {
            return emptyList()
        } else {
            val history = priceHistoryItem.history
            val tempList = mutableListOf<PriceTitleValue>()
            for (i in 1 until history.size) {
                val item = history[i]
                val price = PSStringUtils.buildPriceWithSpace(item.price)
                val spannableString = SpannableStringBuilder(price)
                val characterStyle = if (i < history.lastIndex) {
                    StrikethroughSpan()
                } else {
                    ForegroundColorSpan(application.resources.getColor(R.color.secondary_2))
                }
                spannableString.setSpan(characterStyle, 0, price.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                tempList.add(PriceTitleValue(
                    title = item.text,
                    value = spannableString
                ))
            }
            return tempList
        }
    }

    /**
     * Last WITHOUT_OPTIONS entry's price, or null when that type or its history is absent. For
     * 1000 then 800 it returns 800; null sends onPaymentApply down the free branch.
     */
    private fun getCurrentPrice(list: List<PriceHistoryItem>): Long? {
        return list.find { it.paymentType == PaymentType.WITHOUT_OPTIONS }
            ?.history
            ?.lastOrNull()
            ?.price
    }

    /**
     * Disposes every request chain so none pushes a state to the relay after the ViewModel is
     * cleared.
     */
    override fun onCleared() {
        super.onCleared()
        ratingDisposable?.disposeSafe()
        getPayInfoDisposable?.disposeSafe()
        promoCodeDisposable?.disposeSafe()
        withoutPaymentDisposable?.disposeSafe()
        paymentUrlDisposable?.disposeSafe()
        paymentCardsDisposable?.disposeSafe()
        cancelConsultationDisposable?.disposeSafe()
    }
}
