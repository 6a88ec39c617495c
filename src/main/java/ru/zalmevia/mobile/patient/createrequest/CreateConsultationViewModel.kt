/*
 * Creates consultations on the server and publishes what the screen should show as a stream of
 * view states. The screen reads getViewState and reports lifecycle and upload events, and each
 * event pushes a new state into one relay. A create call maps ConsultationData to a request, runs
 * it on the io scheduler and turns the result into either a navigation state or a return to
 * content. Both create methods share one disposable, so only the latest request stays subscribed.
 */
package ru.zalmevia.mobile.patient.createrequest

import androidx.lifecycle.ViewModel
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation.CreateConsultationRequest
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation.CreateConsultationResponse
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Payment.PaymentType
import ru.zalmevia.mobile.patient.createrequest.model.ConsultationData
import ru.zalmevia.mobile.patient.data.repository.DataRepository
import ru.zalmevia.mobile.patient.ui.common.disposeSafe
import ru.zalmevia.mobile.patient.utils.ErrorHelper

class CreateConsultationViewModel @Inject constructor(
        private val application: PSApplication,
        private val repository: DataRepository): ViewModel() {

    /**
     * A BehaviorRelay keeps the last state and hands it to each new subscriber. A screen that
     * subscribes again therefore sees the current loading or content state at once.
     */
    private val viewStateRelay: BehaviorRelay<CreateConsultationViewState> = BehaviorRelay.create()
    private var createConsultationDisposable: Disposable? = null

    fun getViewState(): Observable<CreateConsultationViewState> {
        return viewStateRelay
    }

    fun onCreate() {
        viewStateRelay.accept(CreateConsultationViewState(
                loading = false,
                content = true))
    }

    /**
     * Upload start and completion flip loading and content together. In every state built with
     * both flags, the two are opposite.
     */
    fun onFileUploadStart() {
        viewStateRelay.accept(CreateConsultationViewState(
                loading = true,
                content = false))
    }

    fun onFileUploadComplete() {
        viewStateRelay.accept(CreateConsultationViewState(
                loading = false,
                content = true))
    }

    /**
     * Fields not taken from consultationData are passed as null, and the payment type is fixed to
     * WITHOUT_OPTIONS.
     */
    fun onCreateConsultationClick(consultationData: ConsultationData) {
        val request = CreateConsultationRequest(consultationData.body,
                consultationData.doctorId,
                consultationData.time,
                consultationData.day,
                consultationData.communicationMethod,
                null,
                null,
                consultationData.files,
                consultationData.audioRecords,
                consultationData.examinations,
                application.appVersion,
                null,
                PaymentType.WITHOUT_OPTIONS.value)

        // The previous subscription is disposed first, so a second tap drops the first request's
        // handling and only one result reaches the relay.
        createConsultationDisposable?.disposeSafe()
        createConsultationDisposable = repository.createConsultation(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // For a successful call the states run in this order: loading true with
                    // content false, then a state with only the navigation field set and both
                    // flags null.
                    viewStateRelay.accept(CreateConsultationViewState(
                            loading = true,
                            content = false))
                }
                .subscribe({ response: CreateConsultationResponse ->
                    viewStateRelay.accept(CreateConsultationViewState(
                            navigationToConsultationListScreen = Unit))
                }, { e: Throwable ->
                    ErrorHelper.handleError(application, e, TAG)
                    // After the error helper handles the failure, content is shown again with
                    // loading off, so the form returns with no navigation.
                    viewStateRelay.accept(CreateConsultationViewState(
                            loading = false,
                            content = true))
                })
    }

    /**
     * Sends only doctorId, files and examinations from the data, plus the app version. Body, time,
     * day, communication method and audio records are null, and the request goes through a
     * separate repository call.
     */
    fun onCreateKtgConsultation(consultationData: ConsultationData) {
        val request = CreateConsultationRequest(null,
                consultationData.doctorId,
                null,
                null,
                null,
                null,
                null,
                consultationData.files,
                null,
                consultationData.examinations,
                application.appVersion,
                null,
                PaymentType.WITHOUT_OPTIONS.value)

        createConsultationDisposable?.disposeSafe()
        createConsultationDisposable = repository.createKtgConsultation(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    viewStateRelay.accept(CreateConsultationViewState(
                            loading = true,
                            content = false))
                }
                .subscribe({ response: CreateConsultationResponse ->
                    viewStateRelay.accept(CreateConsultationViewState(
                            navigationToConsultationListScreen = Unit))
                }, { e: Throwable ->
                    ErrorHelper.handleError(application, e, TAG)
                    viewStateRelay.accept(CreateConsultationViewState(
                            loading = false,
                            content = true))
                })
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing here drops any request still in flight when the ViewModel is cleared, so no
        // state is pushed after that.
        createConsultationDisposable?.disposeSafe()
    }

    companion object {

        private val TAG = CreateConsultationViewModel::class.java.simpleName
    }
}
