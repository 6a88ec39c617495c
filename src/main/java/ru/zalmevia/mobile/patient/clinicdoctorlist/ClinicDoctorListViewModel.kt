/*
 * Loads the doctor list for one clinic through the repository and publishes each result to the
 * view as a ClinicDoctorListViewState pushed into a BehaviorRelay. Filter flags, search text and
 * sort settings live in fields, and each change to them reloads the list from offset 0 with
 * setItems. onLoadMore appends a further page with addItems. Per-row schedule requests run
 * separately in the disposables set. onCreate must run before any other call because it sets
 * clinicId, and sort settings are read from and written back to DoctorListSortManager under key 4.
 */
package ru.zalmevia.mobile.patient.clinicdoctorlist

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctors.DoctorItem
import ru.zalmevia.mobile.patient.api.newApi.repository.Repository
import ru.zalmevia.mobile.patient.api.newApi.repository.RepositoryProvider
import ru.zalmevia.mobile.patient.doctorlist.DoctorScheduleHelper
import ru.zalmevia.mobile.patient.doctorlistfilter.DoctorListSort
import ru.zalmevia.mobile.patient.doctorlistfilter.DoctorListSortManager
import ru.zalmevia.mobile.patient.doctorlistfilter.isEmpty
import ru.zalmevia.mobile.patient.specializations.FilterType
import ru.zalmevia.mobile.patient.utils.ErrorHelper
import ru.zalmevia.mobile.patient.utils.RxHelper

class ClinicDoctorListViewModel(application: Application): AndroidViewModel(application) {


    companion object {
        val TAG: String = ClinicDoctorListViewModel::class.java.simpleName
    }

    private val app = PSApplication.getInstance()
    private val repository: Repository = RepositoryProvider.provideRepository()
    /**
     * Holds only schedule requests from fetchSchedule; every full list fetch clears it, while
     * paging leaves it alone.
     */
    private val disposables = CompositeDisposable()
    /**
     * At most one list request is live: each fetch disposes the previous one first, so a slow
     * older response cannot overwrite the state of a newer query.
     */
    private var fetchDoctorListDisposable: Disposable? = null

    /**
     * A BehaviorRelay replays its latest state to each new subscriber. Each emit names only the
     * fields that event changes; the rest take the state class's defaults.
     */
    private val viewStateRelay = BehaviorRelay.create<ClinicDoctorListViewState>()
    val viewStateObservable: Observable<ClinicDoctorListViewState>
        get() = viewStateRelay

    /**
     * forChildren is tested before forAdults when choosing the filter, so if both are true the
     * children filter wins.
     */
    private var forChildren: Boolean = false
    private var forAdults: Boolean = false
    /**
     * Raw query text; null or blank is sent to the repository as null.
     */
    private var search: String? = null
    /**
     * Stays null when the manager has no stored sort, and then price bounds and sort type are all
     * sent as null.
     */
    private var sortingSort: DoctorListSort? = null

    /**
     * Reading this before onCreate throws UninitializedPropertyAccessException, so every fetch
     * depends on onCreate running first.
     */
    private lateinit var clinicId: String

    fun onCreate(clinicId: String) {
        this.clinicId = clinicId

        // 4 is the key of this list's sort settings in DoctorListSortManager
        val sort = DoctorListSortManager.get(4)
        // filterSelected is true only for a stored, non-empty sort; with no stored sort it is null
        // rather than false.
        sortingSort = sort
        viewStateRelay.accept(ClinicDoctorListViewState(
                filterSelected = sort?.isEmpty()?.not()
        ))
        // The first load uses firstFetchDoctors, which also fills the header and clinic info.
        firstFetchDoctors()
    }

    fun onRefresh() {
        // Clears the pull-to-refresh indicator at once; the reload itself then shows the full
        // loading state.
        viewStateRelay.accept(ClinicDoctorListViewState(
                refreshing = false
        ))
        fetchDoctors()
    }

    fun onFilterChange(forChildren: Boolean, forAdults: Boolean) {
        this.forChildren = forChildren
        this.forAdults = forAdults
        // Any filter change restarts from offset 0 and replaces the whole list.
        fetchDoctors()
    }

    fun onSortChange() {
        // Re-reads the stored sort under key 4 rather than taking it as an argument, then reloads
        // from offset 0.
        val sort = DoctorListSortManager.get(4)
        sortingSort = sort
        viewStateRelay.accept(ClinicDoctorListViewState(
                filterSelected = sort?.isEmpty()?.not()
        ))
        fetchDoctors()
    }

    /**
     * The value is stored as given; blank handling happens at fetch time.
     */
    fun onSearch(search: String?) {
        this.search = search
        fetchDoctors()
    }

    fun onLoadMore(offset: Int) {
        // The offset goes to the repository unchanged; only the new page is emitted, as addItems.
        fetchDoctors(offset)
    }

    fun onShowSchedule(position: Int, item: DoctorItem) {
        fetchSchedule(position, item)
    }

    /**
     * Unlike fetchDoctors, this ignores search and the age filters, always sends FilterType.ALL,
     * and sets header and clinic info on success.
     */
    private fun firstFetchDoctors() {
        disposables.clear()
        RxHelper.dispose(fetchDoctorListDisposable)
        fetchDoctorListDisposable = repository.getDoctorListByClinic(
                clinicId,
                null,
                sortingSort?.priceFrom,
                sortingSort?.priceTo,
                FilterType.ALL.value,
                sortingSort?.sortType?.value,
                0
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Hides the header and disables both filters while the request runs, so a
                    // second filter tap cannot start during loading.
                    viewStateRelay.accept(ClinicDoctorListViewState(
                            loading = true,
                            header = false,
                            content = false,
                            empty = false,
                            forChildrenClickable = false,
                            forAdultsClickable = false,
                            filter = false
                    ))
                }
                .subscribe({
                    // Keeps the current sort but replaces its first two fields with the response's
                    // minPrice and maxPrice. With no stored sort, a default DoctorListSort is
                    // saved, so the response's price bounds are not kept in that case.
                    val newSort = sortingSort?.copy(
                            it.minPrice,
                            it.maxPrice
                    )
                            ?: DoctorListSort()
                    // Writing back under key 4 means the next onSortChange reads these refreshed
                    // price bounds.
                    DoctorListSortManager.set(4, newSort)
                    viewStateRelay.accept(ClinicDoctorListViewState(
                            loading = false,
                            header = true,
                            content = it.doctors.isNotEmpty(),
                            refreshing = false,
                            empty = it.doctors.isEmpty(),
                            forChildrenClickable = true,
                            forChildrenEnabled = it.showFilterForChildren,
                            forAdultsClickable = true,
                            forAdultsEnabled = it.showFilterForAdults,
                            clinic = it.clinicInfo,
                            setItems = it.doctors,
                            filter = true
                    ))
                }, {
                    it.printStackTrace()
                    ErrorHelper.handleError(getApplication<Application>(), it, TAG)

                    // On failure the list is emptied and shown as empty, and the filters become
                    // clickable again; header and clinic are left at defaults.
                    viewStateRelay.accept(ClinicDoctorListViewState(
                            loading = false,
                            content = false,
                            empty = true,
                            forChildrenClickable = true,
                            forAdultsClickable = true,
                            setItems = emptyList()
                    ))
                })
    }

    private fun fetchDoctors() {
        // Example: forChildren = true and forAdults = true gives FOR_CHILDREN; both false gives
        // ALL.
        val sex = when {
            forChildren -> FilterType.FOR_CHILDREN
            forAdults -> FilterType.FOR_ADULTS
            else -> FilterType.ALL
        }
        // A search of "   " becomes null, so it is sent as no search rather than as whitespace.
        val search = if (search.isNullOrBlank()) null else search
        // Clearing disposables also cancels schedule requests started by fetchSchedule, so those
        // rows get neither a Schedule nor the ScheduleLoading with loading = false.
        disposables.clear()
        RxHelper.dispose(fetchDoctorListDisposable)
        fetchDoctorListDisposable = repository.getDoctorListByClinic(
                clinicId,
                search,
                sortingSort?.priceFrom,
                sortingSort?.priceTo,
                sex.value,
                sortingSort?.sortType?.value,
                0
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    viewStateRelay.accept(ClinicDoctorListViewState(
                            loading = true,
                            content = false,
                            empty = false,
                            forChildrenClickable = false,
                            forAdultsClickable = false,
                            filter = false
                    ))
                }
                .subscribe({
                    val newSort = sortingSort?.copy(
                            it.minPrice,
                            it.maxPrice
                    )
                            ?: DoctorListSort()
                    DoctorListSortManager.set(4, newSort)
                    // Unlike the first fetch, this state sets no header or clinic, so those take
                    // the state's defaults.
                    viewStateRelay.accept(ClinicDoctorListViewState(
                            loading = false,
                            content = it.doctors.isNotEmpty(),
                            refreshing = false,
                            empty = it.doctors.isEmpty(),
                            forChildrenClickable = true,
                            forChildrenEnabled = it.showFilterForChildren,
                            forAdultsClickable = true,
                            forAdultsEnabled = it.showFilterForAdults,
                            setItems = it.doctors,
                            filter = true
                    ))
                }, {
                    it.printStackTrace()
                    ErrorHelper.handleError(getApplication<Application>(), it, TAG)

                    viewStateRelay.accept(ClinicDoctorListViewState(
                            loading = false,
                            content = false,
                            empty = true,
                            forChildrenClickable = true,
                            forAdultsClickable = true,
                            setItems = emptyList()
                    ))
                })
    }

    /**
     * Paging variant: it does not clear disposables, so schedule requests survive, and progress is
     * shown with the refreshing flag instead of the full loading state.
     */
    private fun fetchDoctors(offset: Int) {
        val sex = when {
            forChildren -> FilterType.FOR_CHILDREN
            forAdults -> FilterType.FOR_ADULTS
            else -> FilterType.ALL
        }
        val search = if (search.isNullOrBlank()) null else search
        RxHelper.dispose(fetchDoctorListDisposable)
        fetchDoctorListDisposable = repository.getDoctorListByClinic(
                clinicId,
                search,
                sortingSort?.priceFrom,
                sortingSort?.priceTo,
                sex.value,
                sortingSort?.sortType?.value,
                offset
        )
                .map {
                    // Only the doctor list is kept, so price bounds from later pages are never
                    // written back to the sort manager.
                    it.doctors
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    viewStateRelay.accept(ClinicDoctorListViewState(
                            refreshing = true
                    ))
                }
                .subscribe({
                    viewStateRelay.accept(ClinicDoctorListViewState(
                            refreshing = false,
                            addItems = it
                    ))
                }, {
                    // On a paging error the shown list is left as is; only the refreshing
                    // indicator is turned off.
                    ErrorHelper.handleError(getApplication<Application>(), it, TAG)

                    viewStateRelay.accept(ClinicDoctorListViewState(
                            refreshing = false
                    ))
                })
    }

    /**
     * Each call adds an independent request, so several rows can load at once; position and
     * doctorSpecializationId are echoed in every state so the view can match the row.
     */
    private fun fetchSchedule(position: Int, item: DoctorItem) {
        disposables.add(repository.getDoctorSchedule(item.doctorSpecializationId)
                .map {
                    // The repository's slots are grouped into schedule days by
                    // DoctorScheduleHelper before reaching the main thread.
                    DoctorScheduleHelper
                            .mapSlotsToScheduleDays(it.slots)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    viewStateRelay.accept(ClinicDoctorListViewState(
                            scheduleLoading = ScheduleLoading(
                                    position = position,
                                    doctorId = item.doctorSpecializationId,
                                    loading = true
                            )
                    ))
                }
                .subscribe({
                    viewStateRelay.accept(ClinicDoctorListViewState(
                            schedule = Schedule(
                                    position = position,
                                    doctorId = item.doctorSpecializationId,
                                    items = it
                            )
                    ))
                }, {
                    ErrorHelper.handleError(getApplication<Application>(), it, TAG)

                    // On failure no Schedule is emitted, only ScheduleLoading with loading =
                    // false, so the row stops its spinner and stays without days.
                    viewStateRelay.accept(ClinicDoctorListViewState(
                            scheduleLoading = ScheduleLoading(
                                    position = position,
                                    doctorId = item.doctorSpecializationId,
                                    loading = false
                            )
                    ))
                }))
    }

    override fun onCleared() {
        super.onCleared()
        // dispose rather than clear, so any later add to the set is disposed at once instead of
        // running after the ViewModel is gone.
        disposables.dispose()
        RxHelper.dispose(fetchDoctorListDisposable)
    }

}
