/*
 * Shows doctor specializations from the repository, filtered by a children/adults checkbox pair
 * and an optional search term, and opens the doctor list when the user taps an item or a link.
 * onCreate wires the toolbar, checkboxes, search view, pull-to-refresh and adapter, and each of
 * them calls the no-argument fetchSpecializations. That method reads the current filter and search
 * text and starts a new request. Only one request is kept: each fetch disposes the previous
 * subscription, and onDestroy disposes the last one. A boolean pick-mode extra changes back
 * navigation, hides the tab bar and clinic link, and is passed to every doctor list intent.
 */
package ru.zalmevia.mobile.patient.specializations

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_specializations.*

import ru.zalmevia.mobile.patient.ActivityMain
import ru.zalmevia.mobile.patient.BaseTabBarActivity
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.newApi.repository.Repository
import ru.zalmevia.mobile.patient.api.newApi.repository.RepositoryProvider
import ru.zalmevia.mobile.patient.citylist.CityListActivity
import ru.zalmevia.mobile.patient.doctorlist.DoctorListActivity
import ru.zalmevia.mobile.patient.doctorlistfilter.DoctorListSortManager
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent
import ru.zalmevia.mobile.patient.utils.ErrorHelper
import ru.zalmevia.mobile.patient.utils.RxHelper

/**
 * Список специализаций
 */
class SpecializationsActivity : BaseTabBarActivity() {
    private val repository: Repository = RepositoryProvider.provideRepository()

    companion object {
        // Read in onCreate with a default of false, so the one-argument createIntent opens the
        // normal, non-pick screen.
        private const val EXTRA_PICK_MODE = "EXTRA_PICK_MODE"

        private val TAG = SpecializationsActivity::class.java.simpleName

        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, SpecializationsActivity::class.java)
        }

        @JvmStatic
        fun createIntent(context: Context, isPickMode: Boolean): Intent {
            return Intent(context, SpecializationsActivity::class.java)
                    .putExtra(EXTRA_PICK_MODE, isPickMode)
        }
    }

    /**
     * Holds the current specialization request so a newer fetch or onDestroy can dispose it; it is
     * null until the first fetch.
     */
    private var getSpecializationsDisposable: Disposable? = null

    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Assigned in onCreate before the first fetchSpecializations call, because fetch results are
     * delivered to this adapter.
     */
    private lateinit var specializationsAdapter: SpecializationsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_specializations)

        initTabBar(1)

        DoctorListSortManager.remove(1)
        DoctorListSortManager.remove(2)
        DoctorListSortManager.remove(3)

        val isPickMode = intent.getBooleanExtra(EXTRA_PICK_MODE, false)

        val navigationIcon = if (isPickMode) R.drawable.ic_back_arrow else R.drawable.ic_doctis_logo_app
        toolbar.setNavigationIcon(navigationIcon)

        // In pick mode the navigation button returns to the caller; otherwise it starts
        // ActivityMain through its new-task intent.
        toolbar.setNavigationOnClickListener {
            if (isPickMode) {
                onBackPressed()
            } else {
                startActivity(ActivityMain.createIntentNewTask(this))
            }
        }

        toolbar.inflateMenu(R.menu.menu_specializations)

        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_favorite) {
                // Children wins over adults, and ALL is used when neither box is checked; the same
                // choice is repeated for the full list, item taps and fetches.
                val type = if (checkBoxForChildren.isChecked)
                    FilterType.FOR_CHILDREN
                else if (checkBoxForAdults.isChecked)
                    FilterType.FOR_ADULTS
                else
                    FilterType.ALL

                val intent = DoctorListActivity.createIntentFavorite(this, type, isPickMode)
                startActivity(intent)
                PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.SPECIALIZATIONS_FAVORITES)
                return@setOnMenuItemClickListener true
            }
            return@setOnMenuItemClickListener false
        }

        // The checkboxes are exclusive but can both be off. Checking one while the other is on
        // unchecks the other, which fires that box's listener and a fetch, and then this listener
        // fetches again. The second fetch disposes the first, and both use the same filter.
        checkBoxForChildren.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkBoxForAdults.isChecked = false
                PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.SPECIALIZATIONS_FILTER_CHILD)
            }
            // The fetch also runs on uncheck, so clearing the only checked box reloads with ALL.
            fetchSpecializations()
        }

        checkBoxForAdults.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkBoxForChildren.isChecked = false
                PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.SPECIALIZATIONS_FILTER_ADULT)
            }
            fetchSpecializations()
        }

        textViewFullDoctorList.setOnClickListener {
            val type = if (checkBoxForChildren.isChecked)
                FilterType.FOR_CHILDREN
            else if (checkBoxForAdults.isChecked)
                FilterType.FOR_ADULTS
            else
                FilterType.ALL

            val intent = DoctorListActivity.createIntentAll(this, type, isPickMode)
            startActivity(intent)
            PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.SPECIALIZATIONS_FULL_DOCTOR_LIST)
        }

        // Outside pick mode the clinic link is shown, and only then does it get a click listener.
        if (isPickMode) {
            tabBar.visibility = View.GONE
            textViewClinicList.visibility = View.GONE
        } else {
            tabBar.visibility = View.VISIBLE
            textViewClinicList.visibility = View.VISIBLE

            textViewClinicList.setOnClickListener {
                startActivity(CityListActivity.createIntent(this))
                PSApplication
                        .getInstance()
                        .analyticsHelperInstance
                        .dispatchEvent(AnalyticsEvent.FULL_CLINICS_ENTERED)
            }
        }

        searchView.setOnSubmit {
            fetchSpecializations()
        }

        // Typing reloads only at 3 or more characters or when the text is cleared. For example,
        // "c" and "ca" keep the old results, "car" fetches, and deleting back to "" fetches the
        // unfiltered list. Submit fetches at any length.
        searchView.setOnTextChange {
            if (it != null) {
                if (it.length >= 3) {
                    fetchSpecializations()
                } else if (it.isEmpty())
                    fetchSpecializations()
            }
        }

        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent)
        swipeRefreshLayout.setOnRefreshListener {
            // The swipe spinner is stopped at once because progressBar, through showLoading, shows
            // the loading state.
            swipeRefreshLayout.isRefreshing = false
            fetchSpecializations()
        }

        layoutManager = LinearLayoutManager(this@SpecializationsActivity)
        specializationsAdapter = SpecializationsAdapter(this@SpecializationsActivity) {
            val type = if (checkBoxForChildren.isChecked)
                FilterType.FOR_CHILDREN
            else if (checkBoxForAdults.isChecked)
                FilterType.FOR_ADULTS
            else
                FilterType.ALL

            val intent = DoctorListActivity.createIntentSpecialization(this@SpecializationsActivity, type, it.id, isPickMode)
            startActivity(intent)
            // The search analytics event is sent only when an item is picked while the search text
            // is not empty.
            if (searchView.text.isNotEmpty())
                PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.SPECIALIZATIONS_SEARCH)
        }

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = specializationsAdapter

        // Initial load uses the checkbox state and search text the layout starts with.
        fetchSpecializations()

        // With isOnlySpecialists set, the screen jumps straight to the full doctor list and
        // finishes; the fetch started above is disposed in onDestroy.
        if ((application as PSApplication).isOnlySpecialists) {
            startActivity(DoctorListActivity.createIntentAll(this, FilterType.ALL, isPickMode))
            finish()
        }
    }

    override fun onDestroy() {
        // Disposing here keeps a late result from touching the views of a destroyed activity.
        RxHelper.dispose(getSpecializationsDisposable)
        super.onDestroy()
    }

    private fun fetchSpecializations() {
        val filerType = if (checkBoxForChildren.isChecked)
            FilterType.FOR_CHILDREN
        else if (checkBoxForAdults.isChecked)
            FilterType.FOR_ADULTS
        else
            FilterType.ALL

        // Whitespace-only text becomes null, so "  " sends no search term, while "eye" is sent as
        // is.
        val searchTerm = if (searchView.text == null || searchView.text.isBlank())
            null
        else
            searchView.text
        fetchSpecializations(filerType, searchTerm)
    }

    private fun fetchSpecializations(filterType: FilterType, search: String?) {
        // Cancels the previous request so a slower, older response cannot overwrite newer results.
        RxHelper.dispose(getSpecializationsDisposable)

        // The request runs on the io scheduler and results come back on the main thread, where the
        // views are updated; the enum's value, not the enum itself, is sent to the repository.
        getSpecializationsDisposable = repository.getSpecializationList(filterType.value, search)
                .map { data -> data.specializations }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe({ showLoading() })
                .subscribe({
                    specializationsAdapter.setItems(it)
                    showContent()
                },
                        { error ->
                            ErrorHelper.handleError(this, error, TAG)
                            // ErrorHelper reports the failure and the list stays as it was, with
                            // its last items, so the progress bar does not stay on screen.
                            showContent()
                        })
    }

    /**
     * showLoading and showContent switch progressBar and recyclerView in opposite directions so
     * that only one of them is visible.
     */
    private fun showLoading() {
        progressBar.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
    }

    private fun showContent() {
        progressBar.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }
}
