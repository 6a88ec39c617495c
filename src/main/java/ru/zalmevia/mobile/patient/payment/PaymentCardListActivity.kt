/*
 * Lists the saved payment cards for one consultation and drives the payment from there. onCreate
 * reads the consultation id, event, date and from-request flag from the intent built by
 * createIntent. It then gets PaymentCardListViewModel through the injected factory and subscribes
 * to its view-state stream. Each state is applied by renderState, while user actions (refresh,
 * selecting a card, deleting a card, choosing another card, paying) go to the view model.
 * Injection must happen before the factory is read, and onDestroy disposes the subscription.
 */
package ru.zalmevia.mobile.patient.payment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_payment_method.*
import ru.zalmevia.mobile.patient.ActivityRequestList
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.ui.common.AppViewModelFactory
import ru.zalmevia.mobile.patient.ui.common.ConsultationEvent
import ru.zalmevia.mobile.patient.ui.common.ConsultationEventManager

class PaymentCardListActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_CONSULTATION_ID = "EXTRA_CONSULTATION_ID"
        private const val EXTRA_CONSULTATION_EVENT = "EXTRA_CONSULTATION_EVENT"
        private const val EXTRA_DATE = "EXTRA_DATE"
        private const val EXTRA_FROM_NEW_REQUEST = "EXTRA_FROM_REQUEST"

        /**
         * JvmStatic lets Java callers reach this as a plain static method on the activity class.
         */
        @JvmStatic
        fun createIntent(
            context: Context?,
            consultationId: Long,
            date: Long,
            consultationEvent: ConsultationEvent,
            fromRequest: Boolean
        ): Intent {
            return Intent(context, PaymentCardListActivity::class.java)
                .putExtra(EXTRA_CONSULTATION_ID, consultationId)
                .putExtra(EXTRA_CONSULTATION_EVENT, consultationEvent.name)
                .putExtra(EXTRA_DATE, date)
                .putExtra(EXTRA_FROM_NEW_REQUEST, fromRequest)
        }
    }

    @Inject
    lateinit var viewModelFactory: AppViewModelFactory
    private lateinit var viewModel: PaymentCardListViewModel

    private lateinit var consultationEvent: ConsultationEvent
    private val handler = Handler()
    private val disposables = CompositeDisposable()
    private var consultationId: Long = -1
    private var date: Long = -1
    private var fromRequest: Boolean = false
    private lateinit var paymentCardListAdapter: PaymentCardListAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PSApplication.getApplicationComponent().inject(this)
        setContentView(R.layout.activity_payment_method)

        // Falls back to -1 when the extra is absent; nothing here rejects that value.
        consultationId = intent.getLongExtra(EXTRA_CONSULTATION_ID, -1L)
        // The event is required: a missing extra aborts creation with an IllegalArgumentException.
        consultationEvent = intent.getStringExtra(EXTRA_CONSULTATION_EVENT)?.let {
            ConsultationEvent.valueOf(it)
        } ?: throw IllegalArgumentException("consultation event cannot be null")

        date = intent.getLongExtra(EXTRA_DATE, -1L)
        fromRequest = intent.getBooleanExtra(EXTRA_FROM_NEW_REQUEST, false)
        // Scoped to this activity, so the same view model is returned across configuration
        // changes.
        viewModel = ViewModelProvider(
            this,
            this.viewModelFactory
        ).get(PaymentCardListViewModel::class.java)

        // Work is subscribed on the io scheduler and results are delivered on the main thread for
        // view access. Errors are only printed, and an error ends the stream, so later states
        // would no longer render.
        disposables.add(viewModel.getViewStateObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ state -> this.renderState(state) }) { it.printStackTrace() })

        toolbar.setNavigationOnClickListener { onBackPressed() }
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent)
        swipeRefreshLayout.setOnRefreshListener { viewModel.onRefresh() }

        linearLayoutManager = LinearLayoutManager(this)
        // The delete callback only opens the dialog. onRemoveCardClick is called only if the user
        // confirms there.
        paymentCardListAdapter =
            PaymentCardListAdapter(
                this,
                { viewModel.onCardClick(it) },
                { card ->
                    PaymentCardDeleteDialog.newInstance(card)
                        .setOnAction { viewModel.onRemoveCardClick(card) }
                        .show(supportFragmentManager, PaymentCardDeleteDialog.TAG)
                },
                { viewModel.onOtherCardClick(consultationId) })

        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = paymentCardListAdapter

        // Sends whatever card the adapter has selected at the moment of the click.
        buttonPay.setOnClickListener { viewModel.onPayClick(paymentCardListAdapter.getSelectedCard(), consultationId) }

        // Called after the subscription and the adapter exist, so the first emitted states find
        // the views ready.
        viewModel.onCreate()

    }

    private fun renderState(state: PaymentCardListViewState?) {
        if (state == null) return

        // Every state field is nullable, and null means that part of the screen is left unchanged,
        // so a state can update just one element.
        state.loading?.run { progressBar.visibility = if (this) View.VISIBLE else View.GONE }
        state.refreshing?.run {
            // Assigning only on change avoids resetting a refresh spinner that is already in the
            // wanted state.
            if (swipeRefreshLayout.isRefreshing != this) {
                swipeRefreshLayout.isRefreshing = this
            }
        }
        state.content?.run { viewContent.visibility = if (this) View.VISIBLE else View.GONE }
        // A new list replaces the old one and scrolls to the top. The adapter's current selection
        // is then reported back, so the view model tracks the card actually selected in the new
        // list.
        state.items?.let {
            paymentCardListAdapter.setItems(it)
            recyclerView.scrollToPosition(0)

            viewModel.onCardClick(paymentCardListAdapter.getSelectedCard())
        }

        state.payEnabled?.run { buttonPay.isEnabled = this }

        // A payment URL opens the web payment screen, carrying the event, date and from-request
        // flag.
        state.url?.let { startActivity(PaymentWebActivity.createIntent(this, it, consultationEvent, date, fromRequest)) }

        state.navigateToRequestsScreen?.run {
            // The event is recorded before the request list opens.
            ConsultationEventManager.setEvent(consultationEvent)
            startActivity(
                ActivityRequestList.createIntentAfterConsultationCreate(
                    this@PaymentCardListActivity,
                    date,
                    fromRequest
                )
            )
        }
    }

    override fun onDestroy() {
        // A null token removes every pending callback and message on this handler before the
        // subscriptions are disposed.
        this.handler.removeCallbacksAndMessages(null)
        this.disposables.dispose()
        super.onDestroy()
    }
}
