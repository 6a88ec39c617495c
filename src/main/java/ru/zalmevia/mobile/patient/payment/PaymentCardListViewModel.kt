/*
 * Drives a screen that lists saved payment cards and pays for a consultation either with a chosen
 * card or through a URL for another card. Each public action starts a repository call on the io
 * scheduler, observes it on the main thread and pushes a new PaymentCardListViewState into a
 * BehaviorRelay, so a late subscriber still receives the latest state. All requests share one
 * disposable field, so only the latest request's subscription is held.
 */
package ru.zalmevia.mobile.patient.payment

import androidx.lifecycle.ViewModel
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.SocketTimeoutException
import javax.inject.Inject
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.api.RHSModels.Request.payturepayment.PaymentCardRemoveRequest
import ru.zalmevia.mobile.patient.api.RHSModels.Request.payturepayment.PaymentInitRequest
import ru.zalmevia.mobile.patient.api.RHSModels.Request.payturepayment.PaymentPayByCardRequest
import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.cards.PaymentCard
import ru.zalmevia.mobile.patient.data.repository.DataRepository
import ru.zalmevia.mobile.patient.ui.common.disposeSafe
import ru.zalmevia.mobile.patient.utils.ErrorHelper

class PaymentCardListViewModel @Inject constructor(
	private val application: PSApplication,
	private val repository: DataRepository
) : ViewModel() {

	companion object {
		private val TAG = PaymentCardListViewModel::class.java.simpleName
	}

	private val viewStateRelay: BehaviorRelay<PaymentCardListViewState> = BehaviorRelay.create()
	private var disposable: Disposable? = null

	fun getViewStateObservable(): Observable<PaymentCardListViewState> = viewStateRelay

	fun onCreate() {
		fetchCardList()
	}

	fun onRefresh() {
		viewStateRelay.accept(PaymentCardListViewState(refreshing = false))
		fetchCardList()
	}

	/**
	 * Emits a loading state on subscribe. On success it emits the card list with content shown. On
	 * error it reports through ErrorHelper and emits an empty list with content hidden.
	 */
	private fun fetchCardList() {
		// disposeSafe is called on whatever subscription is held, even one from a removal or
		// payment, before the field is replaced.
		disposable?.disposeSafe()
		disposable = repository.getPaymentCards()
			.map { it.cards }
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.doOnSubscribe { viewStateRelay.accept(PaymentCardListViewState(loading = true, content = false)) }
			.subscribe({ list ->
				viewStateRelay.accept(PaymentCardListViewState(loading = false, content = true, items = list))
			}) { e ->
				ErrorHelper.handleError(application, e, TAG)
				viewStateRelay.accept(PaymentCardListViewState(loading = false, content = false, items = listOf()))
			}
	}

	fun onCardClick(card: PaymentCard?) {
		// Only changes whether paying is enabled. A null card, meaning nothing is selected, gives
		// payEnabled=false.
		viewStateRelay.accept(PaymentCardListViewState(payEnabled = card != null))
	}

	fun onRemoveCardClick(card: PaymentCard) {
		val request = PaymentCardRemoveRequest(card.id)
		disposable?.disposeSafe()
		// flatMap chains the removal into a fresh card fetch, so the list shown afterwards comes
		// from the server and is not edited locally.
		disposable = repository.removePaymentCard(request)
			.flatMap { repository.getPaymentCards() }
			.map { it.cards }
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.doOnSubscribe { viewStateRelay.accept(PaymentCardListViewState(loading = true, content = false)) }
			.subscribe({ list ->
				viewStateRelay.accept(PaymentCardListViewState(loading = false, content = true, items = list))
			}) { e ->
				ErrorHelper.handleError(application, e, TAG)
				viewStateRelay.accept(PaymentCardListViewState(loading = false, content = false, items = listOf()))
			}
	}

	fun onPayClick(card: PaymentCard?, consultationId: Long) {
		// With no card selected, nothing is sent and no state is emitted.
		card ?: return
		val request = PaymentPayByCardRequest(card.id, consultationId)
		disposable?.disposeSafe()
		disposable = repository.payByCard(request)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.doOnSubscribe { viewStateRelay.accept(PaymentCardListViewState(loading = true, content = false)) }
			.subscribe({
				// Because the relay replays its latest value, this navigation signal is delivered
				// again to any subscriber that attaches later.
				viewStateRelay.accept(PaymentCardListViewState(navigateToRequestsScreen = Unit))
			}) { e ->
				when (e) {
					// A timeout is handled the same way as a successful payment
					is SocketTimeoutException -> {
						viewStateRelay.accept(PaymentCardListViewState(navigateToRequestsScreen = Unit))
					}
					else -> {
						ErrorHelper.handleError(application, e, TAG)
						// Any other failure brings back the content with loading cleared and items
						// left null.
						viewStateRelay.accept(PaymentCardListViewState(loading = false, content = true))
					}
				}
			}
	}

	fun onOtherCardClick(consultationId: Long) {
		val request = PaymentInitRequest(consultationId)
		disposable?.disposeSafe()
		// The URL from initPayment is passed on in the url field for paying with a card that is
		// not in the list.
		disposable = repository.initPayment(request)
			.map { it.url }
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.doOnSubscribe { viewStateRelay.accept(PaymentCardListViewState(loading = true, content = false)) }
			.subscribe({ url ->
				viewStateRelay.accept(PaymentCardListViewState(url = url))
			}) { e ->
				ErrorHelper.handleError(application, e, TAG)
				viewStateRelay.accept(PaymentCardListViewState(loading = false, content = true))
			}
	}

	override fun onCleared() {
		super.onCleared()
		// Drops the one held subscription when the ViewModel is cleared.
		disposable?.disposeSafe()
	}
}
