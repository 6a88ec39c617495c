/*
 * Drives a consultation rating screen by turning the user's star choices into view states pushed
 * through a BehaviorRelay, which hands its latest state to each new subscriber. onCreate must run
 * first: it stores the consultation id and emits an initial state in which only cancel is enabled.
 * onRatingChange rebuilds the rating section from the two scores, with createPropertyItems
 * supplying the selectable qualities. onRatingActionClick gathers the chosen qualities into a
 * request, sends it through the repository on the io scheduler and handles the result on the main
 * thread. The cancel and finished clicks emit only a navigation signal.
 */
package ru.zalmevia.mobile.patient.ui.consultationrating

import androidx.lifecycle.ViewModel
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.data.network.request.ConsultationRatingRequest
import ru.zalmevia.mobile.patient.data.repository.DataRepository
import ru.zalmevia.mobile.patient.ui.common.disposeSafe
import ru.zalmevia.mobile.patient.utils.ErrorHelper

class ConsultationRatingViewModel @Inject constructor(
    private val application: PSApplication,
    private val repository: DataRepository
) : ViewModel() {

    companion object {
        private val TAG = ConsultationRatingViewModel::class.java.simpleName
    }

    /**
     * Each accept replaces the whole state rather than merging it into the previous one, so any
     * field the caller does not pass is null in that emission.
     */
    private val viewStateRelay = BehaviorRelay.create<ConsultationRatingViewState>()

    /**
     * Typed as a plain Observable so callers can subscribe but cannot push states.
     */
    val viewState: Observable<ConsultationRatingViewState> get() = viewStateRelay

    /**
     * Stays null until onCreate runs, and a send attempted before then returns without doing
     * anything.
     */
    private var consultationId: Long? = null
    /**
     * Held so that a newer send and onCleared can cancel a request that is still pending.
     */
    private var sendRatingDisposable: Disposable? = null

    fun onCreate(consultationId: Long) {
        this.consultationId = consultationId
        val rating = Rating(
            visible = true,
            propertiesVisible = false,
            actionCancel = true,
            actionSend = false)
        viewStateRelay.accept(ConsultationRatingViewState(loading = false, rating = rating, ratingFinished = false))
    }

    fun onRatingChange(connectionRating: Int, doctorRating: Int) {
        // Inside this block this is doctorRating, so the when and the this > 0 and this > 3 checks
        // all read the doctor score.
        with(doctorRating) {
            val propertyItems = createPropertyItems(doctorRating)
            // Scores 1–3 pick the bad message and show the extra message field, while 4 and 5 pick
            // their own messages and hide it. A score of 0, or any other value, leaves both null.
            val (messageResId, extraMessageVisible) = when (this) {
                1, 2, 3 -> {
                    R.string.consultation_rating_message_bad to true
                }
                4 -> {
                    R.string.consultation_rating_message_good to false
                }
                5 -> {
                    R.string.consultation_rating_message_perfect to false
                }
                else -> {
                    null to null
                }
            }
            val message = messageResId?.let { application.resources.getString(it) }
            // Worked example: doctor 2 and connection 0 give properties shown, the bad message,
            // the extra message shown, share hidden, cancel false and send true. Doctor 0 and
            // connection 0 give an empty property list, no message, cancel true and send false.
            val rating = Rating(
                propertiesVisible = this > 0,
                message = message,
                extraMessageVisible = extraMessageVisible,
                propertyItems = propertyItems,
                shareVisible = this > 3,
                actionCancel = (doctorRating == 0 && connectionRating == 0),
                actionSend = (doctorRating > 0 || connectionRating > 0)
            )
            viewStateRelay.accept(ConsultationRatingViewState(rating = rating))
        }
    }

    fun onRatingCancelClick() {
        viewStateRelay.accept(ConsultationRatingViewState(navigationFinish = Unit))
    }

    fun onRatingActionClick(
        connectionRating: Int,
        doctorRating: Int,
        feedback: String,
        selectedPropertyItems: List<ConsultationRatingPropertyItem>,
        recommend: Boolean?
    ) {
        val consultationId = this.consultationId ?: return
        // Each quality flag is true when an item of that kind was selected and null otherwise,
        // never false.
        val punctuality = selectedPropertyItems.find { item ->
            item.property == ConsultationRatingProperty.PUNCTUALITY
        }?.let { true }
        val politeness = selectedPropertyItems.find { item ->
            item.property == ConsultationRatingProperty.POLITENESS
        }?.let { true }
        val attentiveness = selectedPropertyItems.find { item ->
            item.property == ConsultationRatingProperty.ATTENTIVENESS
        }?.let { true }
        val professionalism = selectedPropertyItems.find { item ->
            item.property == ConsultationRatingProperty.PROFESSIONALISM
        }?.let { true }
        val helpfulness = selectedPropertyItems.find { item ->
            item.property == ConsultationRatingProperty.HELPFULNESS
        }?.let { true }
        val focus = selectedPropertyItems.find { item ->
            item.property == ConsultationRatingProperty.FOCUS
        }?.let { true }
        val request = ConsultationRatingRequest(
            consultationId,
            connectionRating,
            doctorRating,
            feedback,
            recommend,
            punctuality,
            politeness,
            attentiveness,
            professionalism,
            focus,
            helpfulness
        )
        // Disposing the previous subscription first abandons an earlier request on a repeated tap,
        // so only the latest result updates the state.
        sendRatingDisposable?.disposeSafe()
        sendRatingDisposable = repository.createConsultationRating(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Shows the loading state once the request is subscribed, before any result
                // arrives.
                viewStateRelay.accept(ConsultationRatingViewState(loading = true))
            }
            .subscribe({
                // On success the rating section is hidden and the finished state is shown, and
                // onRatingFinishedClick then closes the screen.
                viewStateRelay.accept(ConsultationRatingViewState(
                    loading = false,
                    rating = Rating(visible = false),
                    ratingFinished = true
                ))
            }, { error ->
                ErrorHelper.handleError(application, error, TAG)
                // On failure the error goes to ErrorHelper and the emitted state carries only
                // loading = false.
                viewStateRelay.accept(ConsultationRatingViewState(loading = false))
            })
    }

    fun onRatingFinishedClick() {
        viewStateRelay.accept(ConsultationRatingViewState(navigationFinish = Unit))
    }

    /**
     * Scores 1–3 and 4–5 get different label strings for the same qualities. The low list offers
     * FOCUS where the high list offers HELPFULNESS, and 0 or out-of-range scores yield an empty
     * list.
     */
    private fun createPropertyItems(rating: Int): List<ConsultationRatingPropertyItem> {
        return when (rating) {
            1, 2, 3 -> listOf(ConsultationRatingPropertyItem(R.string.consultation_rating_property_punctual, ConsultationRatingProperty.PUNCTUALITY),
                ConsultationRatingPropertyItem(R.string.consultation_rating_property_polite, ConsultationRatingProperty.POLITENESS),
                ConsultationRatingPropertyItem(R.string.consultation_rating_property_attentive, ConsultationRatingProperty.ATTENTIVENESS),
                ConsultationRatingPropertyItem(R.string.consultation_rating_property_professional, ConsultationRatingProperty.PROFESSIONALISM),
                ConsultationRatingPropertyItem(R.string.consultation_rating_property_focus, ConsultationRatingProperty.FOCUS))
            4, 5 -> listOf(ConsultationRatingPropertyItem(R.string.consultation_rating_property_punctuality, ConsultationRatingProperty.PUNCTUALITY),
                ConsultationRatingPropertyItem(R.string.consultation_rating_property_politeness, ConsultationRatingProperty.POLITENESS),
                ConsultationRatingPropertyItem(R.string.consultation_rating_property_attentiveness, ConsultationRatingProperty.ATTENTIVENESS),
                ConsultationRatingPropertyItem(R.string.consultation_rating_property_professionalism, ConsultationRatingProperty.PROFESSIONALISM),
                ConsultationRatingPropertyItem(R.string.consultation_rating_property_helpfulness, ConsultationRatingProperty.HELPFULNESS))
            else -> emptyList()
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels a send still in flight so its callbacks do not push states after the view model
        // is cleared.
        sendRatingDisposable?.disposeSafe()
    }
}
