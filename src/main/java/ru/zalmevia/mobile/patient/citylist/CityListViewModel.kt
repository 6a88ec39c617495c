/*
 * Loads cities from the repository and publishes each loading, result or error state as a
 * CitiesViewState through LiveData. There are two loads: one by the coordinates given to onCreate,
 * and one by a name prefix. Both loads store their subscription in the same field, so starting one
 * load passes the running subscription to RxHelper.dispose first. The work runs on the IO
 * scheduler, and results arrive on the main thread.
 */
package ru.zalmevia.mobile.patient.citylist

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import ru.zalmevia.mobile.patient.api.newApi.repository.Repository
import ru.zalmevia.mobile.patient.api.newApi.repository.RepositoryProvider
import ru.zalmevia.mobile.patient.utils.ErrorHelper
import ru.zalmevia.mobile.patient.utils.RxHelper

class CityListViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: Repository = RepositoryProvider.provideRepository()

    private val citiesViewStateLiveData = MutableLiveData<CitiesViewState>()
    /**
     * Shared by fetchCities and fetchCitiesByName, so only the newest request's subscription is
     * kept.
     */
    private var fetchCitiesDisposable: Disposable? = null

    /**
     * Null until onCreate runs, so onRefresh called earlier asks for cities with null coordinates.
     */
    private var lat : Double?  = null
    private var lon : Double?  = null

    val citiesViewState: LiveData<CitiesViewState>
        get() = citiesViewStateLiveData

    /**
     * Must be called before onRefresh, because it stores the coordinates that later refreshes
     * reuse.
     */
    fun onCreate(lat : Double, lon : Double) {

        this.lat = lat
        this.lon = lon
        fetchCities()
    }

    fun onRefresh() {
        // Publishes a state made only from the constructor's defaults, then reloads by the stored
        // coordinates.
        citiesViewStateLiveData.value = CitiesViewState(
        )
        fetchCities()
    }

    private fun fetchCities() {
        // The old subscription is handed to RxHelper.dispose before its handle is overwritten, so
        // it is not lost.
        RxHelper.dispose(fetchCitiesDisposable)

        fetchCitiesDisposable = repository
            .getCities(this.lat , this.lon)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // doOnSubscribe runs on the thread that started the load. LiveData.value must be
                // set on the main thread, so these loads must be started from the main thread.
                citiesViewStateLiveData.value = CitiesViewState(
                    refreshing = true,
                    content = false
                )
            }
            .subscribe(
                { cities ->
                    citiesViewStateLiveData.value = CitiesViewState(
                        refreshing = false,
                        content = true,
                        cities = cities
                    )
                },
                { e ->
                    ErrorHelper.handleError(getApplication<Application>(), e, TAG)
                    // On failure the list is cleared, because content is false and no cities are
                    // passed, after ErrorHelper reports the error.
                    citiesViewStateLiveData.value = CitiesViewState(
                        refreshing = false,
                        content = false
                    )
                }
            )
    }

    /**
     * Does the same as fetchCities, except the query is a name prefix, and it replaces any
     * coordinate-based load that is still running.
     */
    fun fetchCitiesByName(name : String): Unit {
        RxHelper.dispose(fetchCitiesDisposable)

        fetchCitiesDisposable = repository
            .cityStartsFrom(name)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                citiesViewStateLiveData.value = CitiesViewState(
                    refreshing = true,
                    content = false
                )
            }
            .subscribe(
                { cities ->
                    citiesViewStateLiveData.value = CitiesViewState(
                        refreshing = false,
                        content = true,
                        cities = cities
                    )
                },
                { e ->
                    ErrorHelper.handleError(getApplication<Application>(), e, TAG)
                    citiesViewStateLiveData.value = CitiesViewState(
                        refreshing = false,
                        content = false
                    )
                }
            )

    }
    override fun onCleared() {
        super.onCleared()

        // Releases the running request when the ViewModel is destroyed, so no callback fires on a
        // dead ViewModel.
        RxHelper.dispose(fetchCitiesDisposable)
    }

    companion object {
        private val TAG = CityListViewModel::class.java.simpleName
    }
}
