/*
 * Shows a paged list of doctors in one of three modes (all doctors, favourites, or one
 * specialization), chosen by the intent extras that the companion factory methods build. onCreate
 * reads those extras, sets the age checkboxes, toolbar, filter button and adapter callbacks, then
 * starts the first load. fetchDoctors() reloads from offset 0, replaces the list and stores the
 * server's price bounds into the sort saved for the current mode. fetchDoctors(offset) appends the
 * next page when the endless scroll listener asks for it. Both overloads share
 * getDoctorListDisposable, so a new request cancels the one in flight, and a full reload also
 * clears any pending schedule requests.
 */
package ru.zalmevia.mobile.patient.doctorlist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Date

import kotlinx.android.synthetic.main.activity_specialization_doctor_list.*

import ru.zalmevia.mobile.patient.BaseTabBarActivity
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.newApi.repository.RepositoryProvider
import ru.zalmevia.mobile.patient.createrequest.CreateRequestActivity
import ru.zalmevia.mobile.patient.createrequest.model.DoctorData
import ru.zalmevia.mobile.patient.doctorlistfilter.DoctorListFilterActivity
import ru.zalmevia.mobile.patient.doctorlistfilter.DoctorListSort
import ru.zalmevia.mobile.patient.doctorlistfilter.DoctorListSortManager
import ru.zalmevia.mobile.patient.doctorlistfilter.isEmpty
import ru.zalmevia.mobile.patient.doctorprofile.DoctorProfileActivity
import ru.zalmevia.mobile.patient.ktg.CreateKtgRequestConfirmDialog
import ru.zalmevia.mobile.patient.specializations.FilterType
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent
import ru.zalmevia.mobile.patient.utils.EndlessScrollListener
import ru.zalmevia.mobile.patient.utils.ErrorHelper
import ru.zalmevia.mobile.patient.utils.RxHelper
import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctors.DoctorItem
import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctorschedule.DoctorScheduleResponse

/**
 * The tab bar from BaseTabBarActivity is hidden in pick mode. Every data load goes through
 * repository, and results arrive on the main thread.
 */
class DoctorListActivity : BaseTabBarActivity() {

    companion object {
        private val TAG = DoctorListActivity::class.java.simpleName

        /**
         * Used both to start DoctorListFilterActivity and to recognise its result in
         * onActivityResult.
         */
        private const val REQUEST_CODE_FILTER = 111

        /**
         * Each mode value is carried in the intent under EXTRA_MODE and is also the key for
         * DoctorListSortManager, so every mode keeps its own sort and price range.
         */
        private const val MODE_ALL = 1
        private const val MODE_FAVORITE = 2
        private const val MODE_SPECIALIZATION = 3

        const val SPECIALIZATION_ID_CORONA_VIRUS = 231L

        /**
         * Extra keys shared by the factory methods and onCreate; they must match on both sides.
         */
        private const val EXTRA_MODE = "EXTRA_MODE"
        private const val EXTRA_IS_PICK_MODE = "EXTRA_IS_PICK_MODE"
        private const val EXTRA_FILTER_TYPE = "EXTRA_FILTER_TYPE"
        private const val EXTRA_SPECIALIZATION_ID = "EXTRA_SPECIALIZATION_ID"

        // Задержка для отображения описания специализации
        private const val DESCRIPTION_VISIBILITY_CHANGE_DELAY = 200L

        /**
         * The filter type travels as its enum name and is turned back into a FilterType with
         * valueOf in onCreate.
         */
        @JvmStatic
        fun createIntentAll(
            context: Context,
            filterType: FilterType,
            isPickMode: Boolean = false): Intent {
            return Intent(context, DoctorListActivity::class.java)
                    .putExtra(EXTRA_MODE, MODE_ALL)
                    .putExtra(EXTRA_IS_PICK_MODE, isPickMode)
                    .putExtra(EXTRA_FILTER_TYPE, filterType.name)
        }

        @JvmStatic
        fun createIntentFavorite(
            context: Context,
            filterType: FilterType,
            isPickMode: Boolean = false): Intent {
            return Intent(context, DoctorListActivity::class.java)
                    .putExtra(EXTRA_MODE, MODE_FAVORITE)
                    .putExtra(EXTRA_IS_PICK_MODE, isPickMode)
                    .putExtra(EXTRA_FILTER_TYPE, filterType.name)
        }

        /**
         * onCreate treats a specializationId of -1 as absent, so passing -1 loads the list without
         * a specialization restriction.
         */
        @JvmStatic
        fun createIntentSpecialization(
            context: Context,
            filterType: FilterType,
            specializationId: Long,
            isPickMode: Boolean = false): Intent {
            return Intent(context, DoctorListActivity::class.java)
                    .putExtra(EXTRA_MODE, MODE_SPECIALIZATION)
                    .putExtra(EXTRA_IS_PICK_MODE, isPickMode)
                    .putExtra(EXTRA_FILTER_TYPE, filterType.name)
                    .putExtra(EXTRA_SPECIALIZATION_ID, specializationId)
        }

        /**
         * A shortcut with the ALL filter and pick mode off; the tab bar stays visible.
         */
        @JvmStatic
        fun createIntentSpecialization(
            context: Context,
            specializationId: Long): Intent {
            return Intent(context, DoctorListActivity::class.java)
                    .putExtra(EXTRA_MODE, MODE_SPECIALIZATION)
                    .putExtra(EXTRA_SPECIALIZATION_ID, specializationId)
                    .putExtra(EXTRA_IS_PICK_MODE, false)
                    .putExtra(EXTRA_FILTER_TYPE, FilterType.ALL.name)
        }
    }

    /**
     * Source of the doctor list and the per-doctor schedule requests; both are subscribed on the
     * io scheduler.
     */
    private val repository = RepositoryProvider.provideRepository()

    /**
     * These three are assigned in onCreate before the first fetchDoctors call, and the fetch and
     * scroll code relies on that.
     */
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var doctorsAdapter: DoctorsAdapter
    private lateinit var scrollListener: EndlessScrollListener

    /**
     * The current mode's copy from DoctorListSortManager. It is replaced on every full reload,
     * with new min and max prices, and after the filter screen returns OK.
     */
    private lateinit var sort: DoctorListSort

    private var getDoctorScheduleDisposable: Disposable? = null
    /**
     * A single slot shared by both fetchDoctors overloads. Each overload disposes the previous
     * request before it starts, so only the latest request delivers its result.
     */
    private var getDoctorListDisposable: Disposable? = null

    /**
     * Holds the schedule requests. A full reload clears it, so a pending schedule never writes
     * into a list that was replaced; onDestroy disposes it.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Defaults apply until onCreate reads the intent. A null favorite or specializationId means
     * that filter is left out of the request.
     */
    private var mode = MODE_ALL
    private var favorite: Boolean? = null
    private var specializationId: Long? = null
    private var isPickMode = false

    /**
     * Runs the delayed toggle of the specialization description; onDestroy removes its callbacks
     * so none run after the screen is gone.
     */
    internal val handler = Handler()

    /**
     * The layout is set before any synthetic view is touched. The checkbox states are set before
     * their listeners are attached, and fetchDoctors is called only after the adapter and layout
     * manager exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_specialization_doctor_list)
        initTabBar(1)

        // A missing mode extra means MODE_ALL; any other unknown value reaches the else branch of
        // the mode switch below and throws.
        mode = intent.getIntExtra(EXTRA_MODE, MODE_ALL)
        isPickMode = intent.getBooleanExtra(EXTRA_IS_PICK_MODE, false)

        // Read after mode is known, because the stored sort is keyed by mode.
        sort = DoctorListSortManager.get(mode)

        // With no extra, the filter falls back to ALL, and both checkboxes start unchecked.
        val filterType =
            intent.getStringExtra(EXTRA_FILTER_TYPE)?.let { FilterType.valueOf(it) }
                ?: FilterType.ALL

        // These assignments run before the change listeners are attached, so they do not start a
        // fetch.
        when (filterType) {
            FilterType.FOR_CHILDREN -> {
                checkBoxForChildren.isChecked = true
                checkBoxForAdults.isChecked = false
            }

            FilterType.FOR_ADULTS -> {
                checkBoxForChildren.isChecked = false
                checkBoxForAdults.isChecked = true
            }

            else -> {
                checkBoxForChildren.isChecked = false
                checkBoxForAdults.isChecked = false
            }
        }

        // In pick mode the screen is opened to choose a doctor, so the tab bar is hidden.
        getTabBar().visibility = if (isPickMode) View.GONE else View.VISIBLE

        // Mode-specific toolbar, header and filter button setup; only the all and specialization
        // modes get the menu and the filter button.
        when (mode) {
            MODE_ALL -> {
                favorite = null

                toolbar.setNavigationOnClickListener {
                    onBackPressed()
                }
                toolbar.setTitle(R.string.doctor_list_all_title)
                toolbar.inflateMenu(R.menu.menu_specialization_doctor_list)
                // Returns true only for the favourites item, which marks the click as handled. The
                // filterType passed on is the one from the intent, not the current checkbox state.
                toolbar.setOnMenuItemClickListener {
                    return@setOnMenuItemClickListener when (it.itemId) {
                        R.id.action_favorite -> {
                            navigateToFavoriteDoctorListScreen(filterType)

                            // метрика
                            PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.DOCTOR_LIST_FULL_LIST_FAVORITES)

                            true
                        }
                        else -> {
                            false
                        }
                    }
                }

                viewSpecializationContainer.visibility = View.GONE

                // The selected look marks that a sort or price filter is active for this mode.
                floatingActionButton.isSelected = !sort.isEmpty()
                floatingActionButton.show()
                floatingActionButton.setOnClickListener {
                    val intent = DoctorListFilterActivity.createIntent(
                        this,
                        mode
                    )
                    startActivityForResult(intent, REQUEST_CODE_FILTER)
                }
            }

            MODE_FAVORITE -> {
                // Only favourites are requested, and this mode has no menu or filter button.
                favorite = true

                toolbar.setNavigationOnClickListener { onBackPressed() }
                toolbar.setTitle(R.string.doctor_list_favorite_title)

                viewSpecializationContainer.visibility = View.GONE

                floatingActionButton.hide()
            }

            MODE_SPECIALIZATION -> {
                // The -1 default stands for a missing extra and becomes null, so no specialization
                // id is sent.
                specializationId =
                    intent.getLongExtra(EXTRA_SPECIALIZATION_ID, -1).let {
                        if (it == -1L) null
                        else it
                    }

                favorite = null

                toolbar.setNavigationOnClickListener { onBackPressed() }
                // The listener is attached before the menu is inflated; it is only consulted on a
                // click, so the order does not matter.
                toolbar.setOnMenuItemClickListener {
                    // метрика
                    if (it.itemId == R.id.action_favorite) {
                        navigateToFavoriteDoctorListScreen(filterType)

                        PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.DOCTOR_LIST_SPECIALIZATION_FAVORITES)

                        return@setOnMenuItemClickListener true
                    } else {
                        return@setOnMenuItemClickListener false
                    }
                }
                toolbar.setTitle(R.string.doctor_list_specialization_title)
                toolbar.inflateMenu(R.menu.menu_specialization_doctor_list)

                floatingActionButton.isSelected = !sort.isEmpty()
                floatingActionButton.show()
                floatingActionButton.setOnClickListener {
                    val intent = DoctorListFilterActivity.createIntent(
                        this,
                        mode
                    )
                    startActivityForResult(intent, REQUEST_CODE_FILTER)
                }
            }

            else -> throw IllegalArgumentException("Unknown mode=$mode")
        }

        // Checking one box unchecks the other, which fires that box's listener too. For example,
        // checking children while adults is checked runs fetchDoctors from the adults listener and
        // then again from this one; the second call disposes the first, so the FOR_CHILDREN
        // request wins. Unchecking a box reloads with ALL.
        checkBoxForChildren.setOnCheckedChangeListener { button, isChecked ->
            if (isChecked) {
                checkBoxForAdults.isChecked = false

                when (mode) {
                    MODE_ALL -> {
                        // метрика
                        PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.DOCTOR_LIST_FULL_LIST_FILTER_CHILD)
                    }
                    MODE_FAVORITE -> {
                        PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.DOCTOR_LIST_FAVORITES_FILTER_CHILD)
                    }
                    MODE_SPECIALIZATION -> {
                        PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.DOCTOR_LIST_SPECIALIZATION_FILTER_CHILD)
                    }
                }
            }

            fetchDoctors()
        }
        checkBoxForAdults.setOnCheckedChangeListener { button, isChecked ->
            if (isChecked) {
                checkBoxForChildren.isChecked = false

                when (mode) {
                    MODE_ALL -> {
                        // метрика
                        PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.DOCTOR_LIST_FULL_LIST_FILTER_ADULT)
                    }
                    MODE_FAVORITE -> {
                        PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.DOCTOR_LIST_FAVORITES_FILTER_ADULT)
                    }
                    MODE_SPECIALIZATION -> {
                        PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.DOCTOR_LIST_SPECIALIZATION_FILTER_ADULT)
                    }
                }
            }

            fetchDoctors()
        }

        // Submitting always reloads, whatever the text length.
        appSearchView.setOnSubmit {
            fetchDoctors()
        }
        // Typing reloads only at three or more characters or when the text is cleared. Typing "a"
        // and then "ab" sends nothing, "abc" reloads, and clearing to "" brings back the
        // unfiltered list.
        appSearchView.setOnTextChange { s ->
            if (s != null && (s.length >= 3 || s.length == 0)) {
                fetchDoctors()
            }
        }

        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent)
        // The pull indicator is turned off at once because a full reload shows progressBar
        // instead.
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = false
            fetchDoctors()
        }

        linearLayoutManager = LinearLayoutManager(this)

        // The offset is the number of items already shown, so with 20 rows loaded the next request
        // asks from offset 20; page is not used.
        scrollListener = object : EndlessScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                fetchDoctors(totalItemsCount)
            }
        }

        // Each callback except the KTG one sends the search analytics event only when the search
        // field has text, then sends its own event.
        doctorsAdapter = DoctorsAdapter(
            context = this,
            isGrownupsAndChildrenFilter = (application as PSApplication).isGrownupsAndChildrenFilter(),
            onClick = { doctorItem: DoctorItem ->
                navigateToDoctorProfileScreen(doctorItem)

                if (appSearchView.text.isNotEmpty()) reportSearchFullDoctorListEventToYandexMetrica()

                // метрика
                PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.DOCTOR_LIST_CLOSED_CARD)
            },
            onOpenSchedule = { position, doctorItem ->
                fetchSchedule(
                    position,
                    doctorItem
                )

                if (appSearchView.text.isNotEmpty()) reportSearchFullDoctorListEventToYandexMetrica()

                // метрика
                PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.DOCTOR_LIST_SIGN_UP_WITH_OUT_SLOTS_CLOSED_CARD)
            },
            onMakeAppointmentClick = { doctorItem, date ->
                navigateToNewRequestScreen(doctorItem, date, false)

                if (appSearchView.text.isNotEmpty()) reportSearchFullDoctorListEventToYandexMetrica()

                // метрика
                PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.DOCTOR_LIST_SIGN_UP_WITH_SLOTS_CLOSED_CARD)
            },
            onMakeKTGAppointmentClick = { doctorItem: DoctorItem ->
                CreateKtgRequestConfirmDialog
                    .newInstance()
                    .setOnAction {
                        // Runs only after the user confirms in the dialog; a KTG request has no
                        // preselected date.
                        navigateToNewRequestScreen(doctorItem, null, true)
                    }
                    .show(supportFragmentManager, CreateKtgRequestConfirmDialog.TAG)
            }
        )

        this.recyclerView.adapter = doctorsAdapter
        this.recyclerView.layoutManager = linearLayoutManager
        this.recyclerView.addOnScrollListener(scrollListener)

        // The filter button hides while scrolling down and returns when scrolling up. This applies
        // only in the modes that use it, since favourites hides it for good.
        if (mode == MODE_ALL || mode == MODE_SPECIALIZATION) {
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    if (dy > 0 && floatingActionButton.isShown) {
                        floatingActionButton.hide()
                    }

                    if (dy < 0 && floatingActionButton.isOrWillBeHidden) {
                        floatingActionButton.show()
                    }
                }
            })
        }

        // The first full load runs once the adapter, scroll listener and checkbox listeners are in
        // place.
        fetchDoctors()

        // Hiding the checkboxes does not change whether they are checked, so fetchDoctors still
        // derives its filter from the state set from the intent.
        val onlySpecialistsFlag: Boolean = (application as PSApplication).isOnlySpecialists()
        if (onlySpecialistsFlag) {
            checkBoxForAdults.visibility = View.GONE
            checkBoxForChildren.visibility = View.GONE
        }
    }

    /**
     * Sends the same full-list search event in every mode.
     */
    private fun reportSearchFullDoctorListEventToYandexMetrica() {
        PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.DOCTOR_LIST_FULL_LIST_SEARCH)
    }

    /**
     * Delayed callbacks and requests are cancelled before the base class finishes, so no callback
     * touches views after destruction.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        RxHelper.dispose(getDoctorListDisposable)
        RxHelper.dispose(getDoctorScheduleDisposable)
        compositeDisposable.dispose()
        super.onDestroy()
    }

    /**
     * Only an OK result from the filter screen reloads. The sort is read again because the filter
     * screen stores its choice through DoctorListSortManager for this mode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CODE_FILTER -> {
                if (Activity.RESULT_OK == resultCode) {
                    sort = DoctorListSortManager.get(mode)

                    floatingActionButton.isSelected = !sort.isEmpty()

                    fetchDoctors()
                }
            }
        }
    }

    /**
     * Fills the specialization header from the full-load response. A blank image URL shows the
     * default icon. A blank description makes the header unclickable and hides the arrow.
     */
    private fun updateSpecializationHeader(title: String, imageUrl: String?, description: String?) {
        textViewSpecializationTitle.text = title

        if (imageUrl.isNullOrBlank()) {
            imageViewSpecialization.setImageResource(R.drawable.ic_specialization_type_default)
        } else {
            Glide.with(this)
                    .load(imageUrl)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageViewSpecialization)
        }

        if (description.isNullOrBlank()) {
            viewSpecialization.isClickable = false

            imageViewSpecializationIndicator.visibility = View.GONE
        } else {
            viewSpecialization.isClickable = true

            textViewSpecializationDescription.text = description

            imageViewSpecializationIndicator.visibility = View.VISIBLE

            // Each click posts one toggle after the delay, so two quick clicks toggle twice and
            // leave the description as it was.
            viewSpecialization.setOnClickListener {
                handler.postDelayed({
                    if (viewSpecializationDescription.visibility == View.VISIBLE) {
                        viewSpecializationDescription.visibility = View.GONE

                        imageViewSpecializationIndicator.setImageResource(R.drawable.ic_arrow_right)
                    } else {
                        viewSpecializationDescription.visibility = View.VISIBLE

                        imageViewSpecializationIndicator.setImageResource(R.drawable.ic_arrow_down)
                    }
                }, DESCRIPTION_VISIBILITY_CHANGE_DELAY)
            }
        }
    }

    /**
     * Full reload from offset 0. It replaces the list, shows the loading, content or empty view,
     * and saves the server's price bounds for the mode.
     */
    private fun fetchDoctors() {
        // The listeners keep at most one box checked; if both were checked, children would win
        // because it is tested first.
        val filterType = when {
            checkBoxForChildren.isChecked -> {
                FilterType.FOR_CHILDREN
            }
            checkBoxForAdults.isChecked -> {
                FilterType.FOR_ADULTS
            }
            else -> {
                FilterType.ALL
            }
        }

        // Blank text such as "   " becomes null, so no search term is sent.
        val s: String? = when {
            appSearchView.text.isNullOrBlank() -> null
            else -> appSearchView.text
        }

        // Pending schedule requests and the previous list request are cancelled first, so their
        // results cannot land in the list about to be replaced.
        compositeDisposable.clear()
        RxHelper.dispose(getDoctorListDisposable)
        getDoctorListDisposable =
            repository.getDoctorList(
                s,
                favorite,
                specializationId,
                sort.priceFrom,
                sort.priceTo,
                filterType.value,
                sort.sortType?.value,
                0
            )
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe {
                                    // This sits below subscribeOn, so it runs on the thread that
                                    // subscribes, which is the main thread. The checkboxes are
                                    // made unclickable so the filter cannot change while the
                                    // request runs.
                                    showLoading()

                                    checkBoxForChildren.isClickable = false
                                    checkBoxForAdults.isClickable = false
                                }
                                .subscribe(
                                    { response ->
                                        response.specialization?.run {
                                            // The header is filled only when the response carries
                                            // a specialization.
                                            updateSpecializationHeader(title, imageUrl, description)
                                        }

                                        // On success the checkboxes become clickable again, and
                                        // the server decides which of them are enabled.
                                        checkBoxForChildren.isClickable = true
                                        checkBoxForAdults.isClickable = true

                                        checkBoxForChildren.isEnabled = response.showFilterForChildren
                                        checkBoxForAdults.isEnabled = response.showFilterForAdults

                                        // The server's minPrice and maxPrice are stored for this
                                        // mode as the bounds the filter screen shows and clamps
                                        // to; the chosen priceFrom and priceTo stay as they are.
                                        sort = sort.copy(minPrice = response.minPrice, maxPrice = response.maxPrice)
                                        // Saved per mode so the filter screen and later loads see
                                        // the same bounds.
                                        DoctorListSortManager.set(mode, sort)

                                        // The list is scrolled to the top before it is replaced,
                                        // and resetState makes the endless listener count from the
                                        // new, shorter list.
                                        recyclerView.scrollToPosition(0)
                                        doctorsAdapter.setItems(response.doctors)
                                        scrollListener.resetState()

                                        // An empty doctor list shows the empty view instead of the
                                        // list.
                                        if (response.doctors.isEmpty()) {
                                            showEmpty()
                                        } else {
                                            showContent()
                                        }
                                    },
                                    { throwable ->
                                        ErrorHelper.handleError(
                                            this,
                                            throwable,
                                            TAG
                                        )
                                        // After the error is reported, the empty view replaces the
                                        // loading spinner.
                                        showEmpty()
                                    }
                                )
    }

    /**
     * Appends one page at the given offset with the same search, filters and sort as the full
     * reload. It does not clear schedule requests, change the header or store price bounds, and it
     * shows the pull indicator instead of progressBar.
     */
    private fun fetchDoctors(offset: Int) {
        val filterType = when {
            checkBoxForChildren.isChecked -> {
                FilterType.FOR_CHILDREN
            }
            checkBoxForAdults.isChecked -> {
                FilterType.FOR_ADULTS
            }
            else -> {
                FilterType.ALL
            }
        }

        // Same rule as the full reload: blank text sends no search term.
        val s: String? = when {
            appSearchView.text.isNullOrBlank() -> null
            else -> appSearchView.text
        }

        // Disposing here means a newer page or reload request always replaces this one.
        RxHelper.dispose(getDoctorListDisposable)
        getDoctorListDisposable =
            repository.getDoctorList(
                s,
                favorite,
                specializationId,
                sort.priceFrom,
                sort.priceTo,
                filterType.value,
                sort.sortType?.value,
                offset
            )
                                .map { response ->
                                    response.doctors
                                }
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe { swipeRefreshLayout.isRefreshing = true }
                                .subscribe(
                                    { data ->
                                        doctorsAdapter.addItems(data)

                                        // The pull indicator is turned off whether the page loads
                                        // or fails.
                                        swipeRefreshLayout.isRefreshing = false
                                    },
                                    { throwable ->
                                        ErrorHelper.handleError(
                                            this,
                                            throwable,
                                            TAG
                                        )

                                        swipeRefreshLayout.isRefreshing = false
                                    }
                                )
    }

    /**
     * Loads one doctor's schedule. The slots are mapped into schedule days on the io thread, since
     * map sits above subscribeOn. The row is addressed by both position and
     * doctorSpecializationId, so the adapter can match the result to the right doctor.
     */
    private fun fetchSchedule(position: Int, doctorItem: DoctorItem) {
        compositeDisposable.add(
            repository.getDoctorSchedule(doctorItem.doctorSpecializationId)
                .map { response: DoctorScheduleResponse ->
                    DoctorScheduleHelper.mapSlotsToScheduleDays(response.slots)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Marks the row as loading on the main thread before the request runs.
                    doctorsAdapter.setLoading(position, doctorItem.doctorSpecializationId)
                }
                .subscribe(
                    { list: List<ScheduleDayItem> ->
                        doctorsAdapter.setSchedule(
                            position,
                            doctorItem.doctorSpecializationId,
                            list
                        )
                    },
                    { e: Throwable ->
                        doctorsAdapter.removeLoading(position, doctorItem.doctorSpecializationId)
                        // The row's loading state is removed before the error is reported, so the
                        // row does not stay stuck in loading.
                        ErrorHelper.handleError(this, e, TAG)
                    }
                )
        )
    }

    /**
     * Loading, content and empty are mutually exclusive states, and each of them stops the pull
     * indicator. Here the filter button is hidden while loading in the modes that use it.
     */
    private fun showLoading() {
        if (swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = false
        }

        progressBar.visibility = View.VISIBLE

        recyclerView.visibility = View.GONE

        viewEmpty.visibility = View.GONE

        if (mode == MODE_ALL || mode == MODE_SPECIALIZATION) {
            floatingActionButton.hide()
        }
    }

    /**
     * Shows the list and brings the filter button back in the modes that use it.
     */
    private fun showContent() {
        if (swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = false
        }

        progressBar.visibility = View.GONE

        recyclerView.visibility = View.VISIBLE

        viewEmpty.visibility = View.GONE

        if (mode == MODE_ALL || mode == MODE_SPECIALIZATION) {
            floatingActionButton.show()
        }
    }

    /**
     * Shows the empty view. The filter button stays available so the user can widen the filter.
     */
    private fun showEmpty() {
        if (swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = false
        }

        progressBar.visibility = View.GONE

        recyclerView.visibility = View.GONE

        viewEmpty.visibility = View.VISIBLE

        if (mode == MODE_ALL || mode == MODE_SPECIALIZATION) {
            floatingActionButton.show()
        }
    }

    /**
     * The favourites screen keeps the current pick mode and the filter type given here.
     */
    private fun navigateToFavoriteDoctorListScreen(filterType: FilterType) {
        startActivity(
            createIntentFavorite(
                this,
                filterType,
                isPickMode
            )
        )
    }

    /**
     * The profile is opened by doctorId, while schedules and requests use doctorSpecializationId.
     */
    private fun navigateToDoctorProfileScreen(doctorItem: DoctorItem) {
        startActivity(
            DoctorProfileActivity.createIntent(
                context = this,
                doctorId = doctorItem.doctorId,
                isPickMode = isPickMode
            )
        )
    }

    /**
     * Also called from the KTG dialog callback. The DoctorData doctorId is filled with
     * doctorSpecializationId, the same key the adapter uses for schedules, so getSchedule returns
     * whatever fetchSchedule loaded for this doctor.
     */
    internal fun navigateToNewRequestScreen(
        doctorItem: DoctorItem,
        date: Date?,
        isKtgRequest: Boolean
    ) {
        val data = DoctorData(
            doctorId = doctorItem.doctorSpecializationId,
            fullName = doctorItem.fullName,
            specializations = doctorItem.specializations,
            specializationList = doctorItem.specializationList,
            price = doctorItem.price,
            avatarUrl = doctorItem.avatarUrl,
            communicationTypeAudio = doctorItem.isAllowAudio,
            communicationTypeVideo = doctorItem.isAllowVideo,
            scheduleDayItems = doctorsAdapter.getSchedule(doctorItem.doctorSpecializationId),
            selectedDate = date,
            isKtgRequest = isKtgRequest,
            clinicId = doctorItem.clinicId
        )

        // CLEAR_TOP with SINGLE_TOP reuses a CreateRequestActivity already in the task: the
        // activities above it are closed, and it receives the intent as a new intent.
        val intent = CreateRequestActivity.createIntent(this, data)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }

}
