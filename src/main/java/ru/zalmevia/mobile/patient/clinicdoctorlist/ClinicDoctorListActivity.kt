/*
 * Shows one clinic's details with a paged, filterable list of its doctors, driven by
 * ClinicDoctorListViewModel. onCreate takes the clinic id from a deep-link URI or from the extra
 * set by createIntent, binds each control to a view-model call, and calls
 * viewModel.onCreate(clinicId) last. The view model emits ClinicDoctorListViewState objects whose
 * fields are nullable, and renderState applies only the non-null ones, so each emission is a
 * partial update. Adapter callbacks either open other screens from here or go back to the view
 * model. disposables and handler are released in onDestroy.
 */
package ru.zalmevia.mobile.patient.clinicdoctorlist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.Date

import kotlinx.android.synthetic.main.activity_clinic_doctor_list.*

import ru.zalmevia.mobile.patient.BaseTabBarActivity
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Response.clinics.ClinicModel
import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctors.DoctorItem
import ru.zalmevia.mobile.patient.createrequest.CreateRequestActivity
import ru.zalmevia.mobile.patient.createrequest.model.DoctorData
import ru.zalmevia.mobile.patient.doctorlist.DoctorsAdapter
import ru.zalmevia.mobile.patient.doctorlist.DoctorsDataManager
import ru.zalmevia.mobile.patient.doctorlistfilter.DoctorListFilterActivity
import ru.zalmevia.mobile.patient.doctorlistfilter.DoctorListSortManager
import ru.zalmevia.mobile.patient.doctorprofile.DoctorProfileActivity
import ru.zalmevia.mobile.patient.ktg.CreateKtgRequestConfirmDialog
import ru.zalmevia.mobile.patient.network.CifromedAPI
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.IntentHelper
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.VectorSupportHelper
import ru.zalmevia.mobile.patient.utils.EndlessScrollListener

class ClinicDoctorListActivity : BaseTabBarActivity() {

    companion object {

        private const val EXTRA_CLINIC_ID = "clinic_id"

        private const val REQUEST_CODE_FILTER = 111

        private val TAG = ClinicDoctorListActivity::class.java.simpleName

        /**
         * Puts only the clinic id into the intent; onCreate reads it back under the same key when
         * no deep-link URI is present.
         */
        @JvmStatic
        fun createIntent(context: Context, item: ClinicModel): Intent =
                Intent(context, ClinicDoctorListActivity::class.java)
                        .putExtra(EXTRA_CLINIC_ID, item.id)
    }

    private lateinit var viewModel: ClinicDoctorListViewModel

    private lateinit var doctorsAdapter: DoctorsAdapter

    private val doctorsDataManager = DoctorsDataManager.getInstance()

    private lateinit var linearLayoutManager: LinearLayoutManager

    private lateinit var scrollListener: EndlessScrollListener

    private val disposables = CompositeDisposable()

    private lateinit var clinicId: String

    /**
     * Runs the delayed description toggle; onDestroy clears its queue so a pending toggle never
     * touches views after destruction.
     */
    internal val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clinic_doctor_list)
        initTabBar(1)
        // The same value 4 is passed to DoctorListFilterActivity.createIntent when the filter
        // button is tapped.
        DoctorListSortManager.remove(4)

        //region ПРОВЕРКА DEEPLINK
        clinicId = if (intent.data != null && intent.data!!.lastPathSegment != null) {
            // Deep-link branch: the clinic id is the last segment of the URI path, so a URI ending
            // in /clinics/42 yields "42".
            CifromedAPI.getInstance(this)
            intent.data!!.lastPathSegment!!
        } else {
            // Used for launches through createIntent, which stores the id under EXTRA_CLINIC_ID.
            intent.getStringExtra(EXTRA_CLINIC_ID)
        }
        //endregion

        viewModel = ViewModelProviders.of(this).get(ClinicDoctorListViewModel::class.java)

        // Work runs on the io scheduler, but results are delivered on the main thread, so
        // renderState can touch views. An error is only printed, and under RxJava rules it ends
        // this subscription. The subscription is made before viewModel.onCreate runs at the end of
        // this method.
        disposables.add(viewModel.viewStateObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    renderState(it)
                }, {
                    it.printStackTrace()
                }))

        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        imageViewClinicFavorite.setOnClickListener {

        }

        viewDescriptionHeader.setOnClickListener {
            // The new state is read at tap time, and then it and the description visibility are
            // applied together 150 ms later.
            val isSelected = !viewDescriptionHeader.isSelected
            handler.postDelayed({
                viewDescriptionHeader.isSelected = isSelected
                viewDescription.visibility = if (isSelected) View.VISIBLE else View.GONE
            }, 150)
        }

        // Keeps the existing paint flags and adds an underline so the website button looks like a
        // link.
        buttonWebsite.paintFlags = buttonWebsite.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // The two boxes exclude each other. Checking children while adults is checked unchecks
        // adults, whose listener runs first and calls onFilterChange(true, false), and then this
        // listener calls it again with the same values.
        checkBoxForChildren.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                checkBoxForAdults.isChecked = false
            }
            viewModel.onFilterChange(checkBoxForChildren.isChecked, checkBoxForAdults.isChecked)
        }

        checkBoxForAdults.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                checkBoxForChildren.isChecked = false
            }
            viewModel.onFilterChange(checkBoxForChildren.isChecked, checkBoxForAdults.isChecked)
        }

        // A submitted query is always passed on, whatever its length.
        appSearchView.setOnSubmit { query: String ->
            viewModel.onSearch(query)
        }

        appSearchView.setOnTextChange {
            // Typing searches only at three or more characters, or when the field is cleared: "ab"
            // is ignored, "abc" searches and "" resets the search.
            if (it != null && (it.length > 2 || it.isEmpty()))
                viewModel.onSearch(it.toString())
        }

        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent)

        swipeRefreshLayout.setOnRefreshListener {
            viewModel.onRefresh()
        }

        linearLayoutManager = LinearLayoutManager(this@ClinicDoctorListActivity)

        // Paging ignores the page number and passes the count of items already loaded to the view
        // model. resetState is called whenever a new list replaces the old one.
        scrollListener = object : EndlessScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                viewModel.onLoadMore(totalItemsCount)
            }
        }

        val isGrownupsAndChildrenFilter = (application as PSApplication).isGrownupsAndChildrenFilter
        // Callbacks, in order: open the profile, ask the view model for a row's schedule, open a
        // request for a chosen date, and confirm a KTG request through a dialog.
        doctorsAdapter = DoctorsAdapter(this,
                isGrownupsAndChildrenFilter,
                { item: DoctorItem ->
                    navigateToDoctorProfileScreen(item)
                },
                { position: Int, item: DoctorItem ->
                    viewModel.onShowSchedule(position, item)
                },
                { item, date ->
                    navigateToNewRequestScreen(item, date, false)
                },
                {
                    CreateKtgRequestConfirmDialog.newInstance().setOnAction {
                        // A KTG request is opened with no date and isKtgRequest set to true.
                        navigateToNewRequestScreen(it, null, true)
                    }.show(supportFragmentManager, CreateKtgRequestConfirmDialog.TAG)
                })

        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = doctorsAdapter
        recyclerView.addOnScrollListener(scrollListener)

        // A second scroll listener, separate from the paging one, that only moves the filter
        // button.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Hide the fab if scrolling down, show it if scrolling up
                if (dy > 0 && floatingActionButton.isShown) {
                    floatingActionButton.hide()
                } else if (dy < 0 && floatingActionButton.isOrWillBeHidden) {
                    floatingActionButton.show()
                }
            }
        })

        floatingActionButton.setOnClickListener {
            val intent =  DoctorListFilterActivity.createIntent(this, 4)
            // The result comes back in onActivityResult under REQUEST_CODE_FILTER.
            startActivityForResult(intent, REQUEST_CODE_FILTER)
        }

        // Called after all views and listeners are set up, so every state the view model emits has
        // a view to render into.
        viewModel.onCreate(clinicId)
    }

    /**
     * A null state is ignored, and each null field means "leave this part unchanged", so one
     * emission can, for example, change only the loading spinner.
     */
    private fun renderState(viewState: ClinicDoctorListViewState?) {
        viewState ?: return
        viewState.loading?.let {
            progressBar.visibility = when (it) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        }
        viewState.header?.let {
            viewHeader.visibility = when (it) {
                true -> View.VISIBLE
                false -> View.GONE
            }
            appSearchView.visibility = when (it) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        }
        viewState.content?.let {
            recyclerView.visibility = when (it) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        }
        viewState.refreshing?.let {
            // Writes the value only when it differs, so the refresh indicator is not restarted by
            // repeated equal states.
            if (swipeRefreshLayout.isRefreshing != it) {
                swipeRefreshLayout.isRefreshing = it
            }
        }
        viewState.empty?.let {
            viewEmpty.visibility = when (it) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        }
        viewState.forChildrenClickable?.let {
            checkBoxForChildren.isClickable = it
        }
        viewState.forChildrenEnabled?.let {
            checkBoxForChildren.isEnabled = it
        }
        viewState.forAdultsClickable?.let {
            checkBoxForAdults.isClickable = it
        }
        viewState.forAdultsEnabled?.let {
            checkBoxForAdults.isEnabled = it
        }
        // Updates the clinic header. The placeholder vector is shown until Glide loads the photo,
        // which is cropped to fill the view.
        viewState.clinic?.let { clinic ->
            val drawable = VectorSupportHelper.getDrawable(this, R.drawable.ic_clinic_doctor_list_clinic)
            Glide.with(this).asBitmap().load(clinic.clinicPhotoUrl).centerCrop()
                    .placeholder(drawable).into(imageViewClinic)
            toolbar.title = clinic.clinicTitle
            textViewClinicTitle.text = clinic.clinicTitle
            textViewClinicAddress.text = clinic.clinicAddress
            // A null or blank description hides the text view instead of showing an empty block.
            if (clinic.clinicDescription.isNullOrBlank())
                textViewDescription.visibility = View.GONE
            else {
                textViewDescription.text = clinic.clinicDescription
                textViewDescription.visibility = View.VISIBLE
            }
            buttonShare.setOnClickListener {
                // Sharing uses the clinicId resolved in onCreate, not a field of the clinic model.
                IntentHelper.shareClinic(this, clinicId)
            }
            if (clinic.clinicWebsite.isNullOrBlank()) {
                buttonWebsite.visibility = View.GONE
                // The old listener is removed as well, so a previous clinic's website can't be
                // opened while the button is hidden.
                buttonWebsite.setOnClickListener(null)
            } else {
                buttonWebsite.visibility = View.VISIBLE
                buttonWebsite.setOnClickListener {
                    IntentHelper.openUrl(this, clinic.clinicWebsite)
                }
            }
        }
        viewState.setItems?.let {
            // A full replacement scrolls to the top, swaps the items and resets the paging
            // listener, so the next load-more counts from the new list.
            recyclerView.scrollToPosition(0)
            doctorsAdapter.setItems(it)
            scrollListener.resetState()
        }
        viewState.addItems?.let {
            // Appends a page loaded by onLoadMore without moving the scroll position.
            doctorsAdapter.addItems(it)
        }
        viewState.scheduleLoading?.let {
            // Loading state is tracked per row, by adapter position and doctorId, so only that
            // doctor's schedule shows a spinner.
            when (it.loading) {
                true -> doctorsAdapter.setLoading(it.position, it.doctorId)
                false -> doctorsAdapter.removeLoading(it.position, it.doctorId)
            }
        }
        viewState.schedule?.let {
            doctorsAdapter.setSchedule(it.position, it.doctorId, it.items)
        }
        // Lets the view model show or hide the filter button; the scroll listener above can still
        // hide or show it again later.
        viewState.filter?.let {
            when (it) {
                true -> floatingActionButton.show()
                false -> floatingActionButton.hide()
            }
        }
        viewState.filterSelected?.let {
            floatingActionButton.isSelected = it
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed filter result triggers a re-sort; a cancelled filter screen leaves the
        // list as it is.
        if (requestCode == REQUEST_CODE_FILTER && resultCode == Activity.RESULT_OK) {
            viewModel.onSortChange()
        }
    }

    override fun onDestroy() {
        // The state subscription is disposed first, so no further renderState calls reach views
        // that are being torn down.
        disposables.dispose()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun navigateToDoctorProfileScreen(doctorItem: DoctorItem) {
        val intent = DoctorProfileActivity.createIntent(this, doctorItem.doctorId)
        startActivity(intent)
    }

    /**
     * Builds the request data from the doctor row. The schedule comes from the adapter's cache,
     * keyed by doctorSpecializationId, and date is null for KTG requests.
     */
    internal fun navigateToNewRequestScreen(doctorItem: DoctorItem, date: Date?, isKtgRequest: Boolean) {
        val data = DoctorData(doctorItem.doctorSpecializationId,
                doctorItem.fullName,
                doctorItem.specializations,
                doctorItem.specializationList,
                doctorItem.price,
                doctorItem.avatarUrl,
                doctorItem.isAllowAudio,
                doctorItem.isAllowVideo,
                doctorsAdapter.getSchedule(doctorItem.doctorSpecializationId),
                date,
                isKtgRequest, doctorItem.clinicId)

        val intent = CreateRequestActivity.createIntent(this, data)
        startActivity(intent)
    }
}
