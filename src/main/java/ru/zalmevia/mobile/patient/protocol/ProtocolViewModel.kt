/*
 * Loads one consultation's protocol and publishes it as ProtocolViewState values for the screen to
 * observe. onCreate stores the consultation id and starts the first request, and onRefresh reuses
 * that stored id, so onCreate must run first. Each fetch first passes the previous subscription to
 * RxHelper.dispose. It then runs the repository call on the io scheduler and posts loading,
 * content or error states on the main thread. onCleared disposes the last subscription.
 */
package ru.zalmevia.mobile.patient.protocol

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.data.repository.DataRepository
import ru.zalmevia.mobile.patient.utils.ErrorHelper
import ru.zalmevia.mobile.patient.utils.RxHelper

class ProtocolViewModel @Inject constructor(
    private val application: PSApplication,
    private val repository: DataRepository
) : ViewModel() {

    companion object {
        private val TAG = ProtocolViewModel::class.java.simpleName
    }

    private var consultationId: Long? = null

    private var fetchProtocolDisposable: Disposable? = null

    private val protocolViewStateLiveData = MutableLiveData<ProtocolViewState>()

    val protocolViewState: LiveData<ProtocolViewState>
        get() = protocolViewStateLiveData

    fun onCreate(consultationId: Long) {
        this.consultationId = consultationId
        fetchProtocol()
    }

    fun onRefresh() {
        // Replaces the whole state, so loading, content and protocol become null until
        // doOnSubscribe posts the loading state.
        protocolViewStateLiveData.value = ProtocolViewState(refreshing = false)
        fetchProtocol()
    }

    private fun fetchProtocol() {
        RxHelper.dispose(fetchProtocolDisposable)
        fetchProtocolDisposable = repository.getProtocol(consultationId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Runs on the thread that calls subscribe, not on the io thread, because
                // doOnSubscribe sits below subscribeOn; setting value requires that to be the main
                // thread.
                protocolViewStateLiveData.value = ProtocolViewState(loading = true, content = false)
            }
            .subscribe({
                protocolViewStateLiveData.value = ProtocolViewState(loading = false, content = true, protocol = it)
            }, {
                ErrorHelper.handleError(application, it, TAG)
                protocolViewStateLiveData.value = ProtocolViewState(loading = false, content = false)
            })
    }

    override fun onCleared() {
        super.onCleared()
        RxHelper.dispose(fetchProtocolDisposable)
    }
}
