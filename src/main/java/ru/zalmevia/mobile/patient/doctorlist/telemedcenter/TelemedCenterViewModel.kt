/*
 * Loads the doctors of the clinic that a promotion banner references and exposes the result as
 * view states. onCreate stores the banner and starts the fetch. fetchTelemedCenterDoctors reads
 * banner.entityId, so it must not run before onCreate or the lateinit access throws. The request
 * runs on the IO scheduler and delivers on the main thread. It publishes a loading state on
 * subscribe, then either the doctor list or, on error, a bare not-loading state. Only one request
 * is kept alive at a time, and it is disposed when the view model is cleared.
 */
package ru.zalmevia.mobile.patient.doctorlist.telemedcenter

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.api.RHSModels.Response.promotionbanners.PromotionBannerItem
import ru.zalmevia.mobile.patient.data.repository.DataRepository
import ru.zalmevia.mobile.patient.utils.ErrorHelper
import ru.zalmevia.mobile.patient.utils.RxHelper

class TelemedCenterViewModel @Inject constructor(
    private val application: PSApplication,
    private val repository: DataRepository
) : ViewModel() {

    companion object {
        private val TAG = TelemedCenterViewModel::class.java.simpleName
    }

    private lateinit var banner:PromotionBannerItem

    private var doctorsViewStateLiveData = MutableLiveData<DoctorsTelemedCenterViewState>()

    /**
     * This read-only view means only this class can post states.
     */
    val doctorsViewState: LiveData<DoctorsTelemedCenterViewState> get() = doctorsViewStateLiveData

    private var fetchDoctorsDisposable: Disposable? = null

    fun onCreate(bannerItem: PromotionBannerItem) {
        this.banner = bannerItem
        fetchTelemedCenterDoctors()
    }

    fun fetchTelemedCenterDoctors() {
        // Cancels any in-flight request so that a stale response cannot overwrite a newer one.
        RxHelper.dispose(fetchDoctorsDisposable)
        fetchDoctorsDisposable = repository.getDoctorListByClinic(
            clinicId = banner.entityId,
            search = null,
            minPrice = null,
            maxPrice = null,
            filterType = null,
            sortBy = null,
            offset = null
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { doctorsViewStateLiveData.value = DoctorsTelemedCenterViewState(loading = true) }
            .subscribe(
                {
                    doctorsViewStateLiveData.value = DoctorsTelemedCenterViewState(loading = false, doctors = it.doctors)

                },
                {
                    doctorsViewStateLiveData.value = DoctorsTelemedCenterViewState(loading = false)
                    ErrorHelper.handleError(application, it, TAG)
                }
            )
    }

    override fun onCleared() {
        super.onCleared()
        RxHelper.dispose(fetchDoctorsDisposable)
    }

}
