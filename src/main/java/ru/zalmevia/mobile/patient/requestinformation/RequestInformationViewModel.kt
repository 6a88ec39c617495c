/*
 * Publishes RequestInformationViewState objects through LiveData for the promo-code and
 * combo-subscription inputs. The view calls onCreate first and then the input handlers. Each
 * handler builds a fresh state holding only its own field, so observers see the other fields reset
 * to null. onCleared disposes the held subscription.
 */
package ru.zalmevia.mobile.patient.requestinformation

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.disposables.Disposable

import ru.zalmevia.mobile.patient.api.newApi.repository.Repository
import ru.zalmevia.mobile.patient.api.newApi.repository.RepositoryProvider
import ru.zalmevia.mobile.patient.utils.RxHelper

class RequestInformationViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: Repository = RepositoryProvider.provideRepository()

    /**
     * Setting value must happen on the main thread; observers read it only through viewState.
     */
    private val viewStateLiveData = MutableLiveData<RequestInformationViewState>()

    val viewState: LiveData<RequestInformationViewState>
        get() = viewStateLiveData

    private var disposable: Disposable? = null

    fun onCreate(consultationId: Long) {
        viewStateLiveData.value = RequestInformationViewState(
                promoCodeInputState = PaymentPromoCodeState.INACTIVE,
        )
    }

    override fun onCleared() {
        super.onCleared()
        RxHelper.dispose(disposable)
    }

    fun onComboSubscriptionClick(value: Boolean) {
        // Stores the negation of value: a call with true publishes comboSubscriptionSelected =
        // false.
        viewStateLiveData.value = RequestInformationViewState(
                comboSubscriptionSelected = !value,
        )
    }

    fun onPromoCodeTextChange(value: CharSequence) {
        val state = when {
            // Whitespace-only text such as "  " counts as blank and gives INACTIVE.
            value.isBlank() -> PaymentPromoCodeState.INACTIVE
            else -> PaymentPromoCodeState.ACTIVE
        }
        viewStateLiveData.value = RequestInformationViewState(
                promoCodeInputState = state,
        )
    }

    fun onApplyPromoCodeClick(value: String) {
        if (value.isBlank()) {

        }
    }

    companion object {
        private val TAG: String = RequestInformationViewModel::class.java.simpleName
    }
}
