/*
 * Turns ConsultationData into a CreateConsultationOnDutyRequest, submits it through the repository
 * on the io scheduler, and publishes screen states through a BehaviorRelay that the activity
 * subscribes to. Because the relay keeps its latest state, a new subscriber gets the current
 * loading and content flags at once. onCreate stores entry flags, which later choose the analytics
 * event sent when creation succeeds. Each submission disposes the previous one, and onCleared
 * disposes the last.
 */
package ru.zalmevia.mobile.patient.createconsultationduty

import androidx.lifecycle.ViewModel
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.api.RHSModels.Request.Consultation.CreateConsultationOnDutyRequest
import ru.zalmevia.mobile.patient.createrequest.model.ConsultationData
import ru.zalmevia.mobile.patient.data.repository.DataRepository
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent
import ru.zalmevia.mobile.patient.ui.common.disposeSafe
import ru.zalmevia.mobile.patient.utils.ErrorHelper

class CreateConsultationDutyViewModel @Inject constructor(
        private val application: PSApplication, private val repository: DataRepository) : ViewModel() {

    /**
     * Keeps the latest state, which is replayed to each new subscriber.
     */
    private val viewStateRelay = BehaviorRelay.create<CreateConsultationDutyViewState>()
    private var isFromWrite: Boolean = false

    private var isFromMainPage: Boolean = false

    private var createConsultationDisposable: Disposable? = null

    val viewState: Observable<CreateConsultationDutyViewState>
        get() = viewStateRelay

    /**
     * Stores the entry flags for analytics and publishes the initial state: content shown, no
     * progress.
     */
    fun onCreate(isFromWrite: Boolean, isFromMainPage: Boolean) {
        this.isFromWrite = isFromWrite
        this.isFromMainPage = isFromMainPage
        viewStateRelay.accept(CreateConsultationDutyViewState(loading = false, content = true))
    }

    fun onFileUploadStart() {
        viewStateRelay.accept(CreateConsultationDutyViewState(loading = true, content = false))
    }

    fun onFileUploadComplete() {
        viewStateRelay.accept((CreateConsultationDutyViewState(loading = false, content = true)))
    }

    fun onCreateConsultationClick(consultationData: ConsultationData) {
        val body = consultationData.body
        val doctorId = consultationData.doctorId
        val communicationMethod = consultationData.communicationMethod
        val files = consultationData.files
        val audioRecords = consultationData.audioRecords
        val examinations = consultationData.examinations

        val createConsultationOnDutyRequest = CreateConsultationOnDutyRequest(
                body,
                doctorId,
                communicationMethod,
                null,
                files,
                audioRecords,
                examinations,
                PSApplication.getInstance().appVersion,
                null, null)

        // Disposes any earlier submission first, so repeated taps leave only the latest result
        // handled.
        createConsultationDisposable?.disposeSafe()

        createConsultationDisposable = repository.createConsultationOnDuty(createConsultationOnDutyRequest)
                .doOnNext {
                    reportEventToYandexMetrica()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { viewStateRelay.accept(CreateConsultationDutyViewState(loading = true, content = false)) }
                .subscribe({
                    // Success publishes only navigation. Loading and content stay null, so the
                    // activity leaves those views as they were and navigates away.
                    viewStateRelay.accept(CreateConsultationDutyViewState(navigationToConsultationListScreen = Unit))
                }, { e ->
                    ErrorHelper.handleError(application, e, TAG)
                    viewStateRelay.accept(CreateConsultationDutyViewState(loading = false, content = true))
                })
    }

    private fun reportEventToYandexMetrica() {
        // isFromWrite wins when both flags are set; with neither flag set, no event is sent.
        when {
            isFromWrite -> PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.CONSULTATION_WRITE)
            isFromMainPage -> PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.CONSULTATION_MAINPAGE) // фиксируем создание консультации со стартовой страницы
        }
    }

    /**
     * Disposes the pending submission when the view model is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        createConsultationDisposable?.disposeSafe()
    }

    companion object {

        private val TAG = CreateConsultationDutyViewModel::class.java.simpleName
    }
}
