/*
 * Shows the clinics of one city, or a favorites list when started with the favorite flag, with
 * ClinicsListViewModel supplying the data. onCreate binds views, reads the intent extras, and
 * wires up the adapter, search and pull-to-refresh. It then subscribes to the view model's state
 * before initializing it with the city id and asking for a refresh. If a last known location
 * arrives later, the view model is re-initialized with coordinates and refreshed again. All
 * rendering happens in the observer, which updates only the parts whose state fields are non-null.
 */
package ru.zalmevia.mobile.patient.clinics

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

import ru.zalmevia.mobile.patient.BaseTabBarActivity
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Response.cities.CityModel
import ru.zalmevia.mobile.patient.citylist.LocationPermissionDialog
import ru.zalmevia.mobile.patient.clinicdoctorlist.ClinicDoctorListActivity
import ru.zalmevia.mobile.patient.customViews.AppSearchView
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent

class ClinicsActivity : BaseTabBarActivity() {

    private lateinit var viewModel: ClinicsListViewModel
    private lateinit var clinicsAdapter: ClinicsAdapter
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Holds an empty string when the intent has no id, as with the favorites intent from the
     * no-argument createIntent.
     */
    private lateinit var cityId: String

    private lateinit var toolbar: Toolbar
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var appSearchView: AppSearchView
    private lateinit var emptyView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_clinics)

        bindViews()
        initTabBar(1)

        val id = intent.getStringExtra(EXTRA_ID)
        val name = intent.getStringExtra(EXTRA_NAME)
        val favorite = intent.getBooleanExtra(EXTRA_FAVORITE, false)
        viewModel = ViewModelProviders.of(this).get(ClinicsListViewModel::class.java)
        cityId = id.orEmpty()
        toolbar.setNavigationOnClickListener { onBackPressed() }
        // A favorites launch gets a fixed resource title; otherwise the toolbar shows the city
        // name passed in the extras.
        toolbar.title = when (favorite) {
            true -> resources.getString(R.string.clinics_title_favorite)
            else -> name
        }
        appSearchView.setOnTextChange(::filter)
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent)

        val context = this
        val clinicsLayout = LinearLayoutManager(context)
        recyclerView.layoutManager = clinicsLayout
        // The analytics event depends on whether the search text is empty at the moment of the
        // click; either way, the tapped clinic's doctor list opens next.
        clinicsAdapter = ClinicsAdapter { c ->
            when (appSearchView.text.isEmpty()) {
                true -> PSApplication.getInstance().analyticsHelperInstance.dispatchEvent(AnalyticsEvent.EMPTY_SEARCH)
                else -> PSApplication.getInstance().analyticsHelperInstance.dispatchEvent(AnalyticsEvent.FULL_SEARCH)
            }
            startActivity(ClinicDoctorListActivity.createIntent(this, c))
        }
        recyclerView.adapter = clinicsAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                PSApplication.getInstance().analyticsHelperInstance.dispatchEvent(AnalyticsEvent.SCROLLING)
                // Only the first scroll is reported
                recyclerView.removeOnScrollListener(this)
            }
        })

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // When the dialog is shown, the location is read only from its permission-granted
        // callback; otherwise it is read right away.
        when (LocationPermissionDialog.shouldShow(context)) {
            true -> LocationPermissionDialog.newInstance().setOnPermissionGranted {
                getLastLocation()
            }.show(supportFragmentManager, LocationPermissionDialog.TAG)
            else -> {
                getLastLocation()
            }
        }

        swipeRefreshLayout.setOnRefreshListener {
            viewModel.onRefresh()
        }

        // The observer is attached before the view model is initialized and refreshed, so the
        // states those calls produce reach the UI.
        fetchClinics()
        // This first initialization has no coordinates; getLastLocation may call onCreate again
        // with latitude and longitude, which causes a second refresh.
        viewModel.onCreate(cityId)
        viewModel.onRefresh()
    }

    /**
     * A field applies only when non-null, so one state can change part of the UI and leave the
     * rest. Loading and refreshing both hide the empty view. A clinics list shows the empty view
     * only when it has zero items.
     */
    private fun fetchClinics() {
        viewModel.clinicsViewState.observe(this, Observer { state ->
            state?.loading?.apply {
                progressBar.visibility = if (this) View.VISIBLE else View.GONE
                emptyView.visibility = View.GONE
            }
            state?.refreshing?.apply {
                swipeRefreshLayout.isRefreshing = this
                emptyView.visibility = View.GONE
            }
            state?.content?.apply { recyclerView.visibility = if (this) View.VISIBLE else View.GONE }
            state?.clinics?.apply {
                clinicsAdapter.setData(this)
                emptyView.visibility = if (this.isEmpty()) View.VISIBLE else View.GONE
            }
        })
    }

    private fun getLastLocation() {
        // The task can succeed with a null location when no fix is cached; the early return then
        // leaves the list as it was loaded without coordinates.
        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
            location ?: return@addOnSuccessListener

            with(viewModel) {
                onCreate(cityId, location.latitude, location.longitude)
                onRefresh()
            }
        }
    }

    /**
     * A null, empty or whitespace-only query such as "  " reloads the unfiltered list through
     * onRefresh; any other text is passed as a string to fetchClinics.
     */
    private fun filter(query: CharSequence?) {
        when (query.isNullOrBlank()) {
            true -> viewModel.onRefresh()
            else -> viewModel.fetchClinics(query.toString())
        }
    }

    private fun bindViews() {
        toolbar = findViewById(R.id.toolbar)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        progressBar = findViewById(R.id.progressBar)
        recyclerView = findViewById(R.id.clinics_rv)
        appSearchView = findViewById(R.id.appSearchView)
        emptyView = findViewById(R.id.emptyView)
    }

    companion object {
        private const val EXTRA_ID: String = "EXTRA_ID"

        private const val EXTRA_NAME: String = "EXTRA_NAME"

        private const val EXTRA_FAVORITE: String = "EXTRA_FAVORITE"

        /**
         * Sets the city id and name but not the favorite flag, so onCreate reads that flag as
         * false.
         */
        fun createIntent(context: Context, cityItem: CityModel): Intent =
            Intent(context, ClinicsActivity::class.java)
                .putExtra(EXTRA_ID, cityItem.id)
                .putExtra(EXTRA_NAME, cityItem.name)

        /**
         * Sets no id or name, so cityId becomes empty and the title comes from the favorites
         * string resource.
         */
        fun createIntent(context: Context): Intent =
            Intent(context, ClinicsActivity::class.java)
                .putExtra(EXTRA_FAVORITE, true)
    }

}
