/*
 * Shows a searchable, pull-to-refresh list of cities driven by CityListViewModel. onCreate binds
 * views, wires listeners, subscribes to citiesViewState and asks the view model for data, and each
 * emitted state toggles the progress bar, refresh spinner, list and empty view. Search text either
 * reloads the full list or queries by name. A device location, once obtained (after the permission
 * dialog when it is shown), goes to the view model, followed by another refresh. Tapping a city,
 * or the adapter's second callback, opens ClinicsActivity with or without that city.
 */
package ru.zalmevia.mobile.patient.citylist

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
import ru.zalmevia.mobile.patient.clinics.ClinicsActivity
import ru.zalmevia.mobile.patient.customViews.AppSearchView
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent

class CityListActivity : BaseTabBarActivity() {

    private lateinit var viewModel: CityListViewModel
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    private lateinit var toolbar: Toolbar
    private lateinit var appSearchView: AppSearchView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyView: View
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var cityListAdapter: CityListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_city_list)
        // Must run before anything below touches the lateinit view fields, which would otherwise
        // throw UninitializedPropertyAccessException.
        bindViews()
        initTabBar(1)


        viewModel = ViewModelProviders.of(this).get(CityListViewModel::class.java)

        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        appSearchView.setOnTextChange { text ->
            filter(text)
        }

        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent)

        layoutManager = LinearLayoutManager(this)

        // The analytics event tells whether the city was picked from the unfiltered list (empty
        // search text) or from a search result; the trailing lambda is the adapter's no-argument
        // callback and opens ClinicsActivity with no city.
        cityListAdapter = CityListAdapter(this, onCityClick = { city ->
            if (appSearchView.text.isEmpty()) {
                PSApplication.getInstance().analyticsHelperInstance.dispatchEvent(AnalyticsEvent.PRESS_TO_CITY)
            } else {
                PSApplication.getInstance().analyticsHelperInstance.dispatchEvent(AnalyticsEvent.TYPING_CITY)
            }
            startActivity(ClinicsActivity.createIntent(this, city))
        }) {
            startActivity(ClinicsActivity.createIntent(this))
        }

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = cityListAdapter

        // Reports the first scroll only, then unregisters itself
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                PSApplication.getInstance().analyticsHelperInstance.dispatchEvent(AnalyticsEvent.SCROLLING)
                recyclerView.removeOnScrollListener(this)
            }
        })

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // When the permission dialog is shown, location is read only after its grant callback
        // fires; otherwise it is read at once.
        if (LocationPermissionDialog.shouldShow(this)) {

            LocationPermissionDialog.newInstance()
                    .setOnPermissionGranted {
                        getLastLocation()
                    }
                    .show(supportFragmentManager, LocationPermissionDialog.TAG)
        } else {
            getLastLocation()
        }

        swipeRefreshLayout.setOnRefreshListener {
            viewModel.onRefresh()
        }

        // The observer is registered before the first refresh request, so the states that request
        // produces reach the views; this first load has no coordinates yet.
        fetchCities()
        viewModel.onRefresh()
    }

    private fun getLastLocation() {
        // A null location is ignored, leaving the list as loaded without coordinates; a real one
        // passes latitude and longitude to the view model and refreshes again.
        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
            if (location != null) {
                viewModel.onCreate(location.latitude, location.longitude)
                viewModel.onRefresh()
            }
        }
    }

    private fun bindViews() {
        toolbar = findViewById(R.id.toolbar)
        appSearchView = findViewById(R.id.searchView)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        recyclerView = findViewById(R.id.recyclerView)
        progressBar = findViewById(R.id.progressBar)
        emptyView = findViewById(R.id.emptyView)
    }

    private fun fetchCities() {
        // Each state field is nullable and only non-null fields change the UI, so a state carrying
        // just refreshing=false stops the spinner and leaves list, progress bar and empty view as
        // they were. An empty cities list shows the empty view; a non-empty one hides it.
        viewModel.citiesViewState.observe(this, Observer<CitiesViewState> { viewState ->
            viewState?.loading?.let {
                progressBar.visibility = if (it) View.VISIBLE else View.GONE
                emptyView.visibility = View.GONE
            }
            viewState?.refreshing?.let {
                swipeRefreshLayout.isRefreshing = it
                emptyView.visibility = View.GONE
            }
            viewState?.content?.let {
                recyclerView.visibility = if (it) View.VISIBLE else View.GONE
            }
            viewState?.cities?.let {
                cityListAdapter.setItems(it)
                emptyView.visibility = if (it.isNotEmpty()) View.GONE else View.VISIBLE
            }
        })
    }

    /**
     * Blank input such as null, an empty string or only spaces reloads the whole list; anything
     * else, e.g. "Mos", is searched by name as typed, untrimmed.
     */
    private fun filter(text: CharSequence?) {
        if (text.isNullOrBlank()) {
            viewModel.onRefresh()
        } else {
            viewModel.fetchCitiesByName(text.toString())
        }
    }

    companion object {

        private val TAG = CityListActivity::class.java.simpleName

        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, CityListActivity::class.java)
        }
    }
}
