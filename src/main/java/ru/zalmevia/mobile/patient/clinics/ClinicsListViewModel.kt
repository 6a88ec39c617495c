/*
 * Loads the clinics of one city, optionally near a point and filtered by name, and publishes
 * progress and results as ClinicsViewState values for the screen to observe. onCreate stores the
 * city and coordinates that every later fetchClinics call reuses, so it must run first. onRefresh
 * and name searches repeat the request with those stored values. Only one request is live at a
 * time, and it is disposed when the view model is cleared.
 */
package ru.zalmevia.mobile.patient.clinics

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

class ClinicsListViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private val TAG = ClinicsListViewModel::class.java.simpleName
    }

    private val repository: Repository = RepositoryProvider.provideRepository()
    /**
     * Holds the running request, so that a new fetch or onCleared can cancel it.
     */
    private var fetchClinicsDisposable: Disposable? = null

    private val clinicsViewStateLiveData = MutableLiveData<ClinicsViewState>()
    private var lat: Double? = null
    private var lon: Double? = null
    private var cityId: String? = null

    val clinicsViewState = clinicsViewStateLiveData as LiveData<ClinicsViewState>

    fun onCreate(cityId: String, lat: Double? = null, lon: Double? = null) {
        this.lat = lat
        this.lon = lon
        this.cityId = cityId
        fetchClinics()
    }

    fun onRefresh() {
        clinicsViewStateLiveData.value = ClinicsViewState(refreshing = false)
        fetchClinics()
    }


    fun fetchClinics(name: String? = null) {
        // Cancelling the previous request keeps an older, slower response from overwriting a newer
        // state.
        RxHelper.dispose(fetchClinicsDisposable)
        fetchClinicsDisposable = repository.getClinicsByCity(cityId, lat, lon, name)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                clinicsViewStateLiveData.value = ClinicsViewState(loading = true, content = false)
            }
            .subscribe(
                {
                    clinicsViewStateLiveData.value =
                        ClinicsViewState(loading = false, clinics = it, content = true)
                }, {
                    // A failure is reported through ErrorHelper and leaves a state with no content
                    // and no clinic list.
                    ErrorHelper.handleError(getApplication(), it, TAG)
                    clinicsViewStateLiveData.value = ClinicsViewState(loading = false, content = false)
                }
            )
    }

    override fun onCleared() {
        super.onCleared()
        RxHelper.dispose(fetchClinicsDisposable)
    }
}
