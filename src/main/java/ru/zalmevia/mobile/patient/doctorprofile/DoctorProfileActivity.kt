/*
 * Shows one doctor's profile and lets the patient either book a slot or pick that doctor. onCreate
 * reads the doctor id from a deep link or an extra, binds the views, wires the schedule lists and
 * collapsible sections, and then starts fetchDoctorProfile. The profile arrives on the main thread
 * in handleFetchDoctorProfileSuccess, which fills every section, sets the click handlers that need
 * response data, and leaves the loading state. The favorite icon is toggled locally at once and is
 * flipped back if the repository call fails. Both RxJava subscriptions are kept in fields and
 * disposed in onDestroy.
 */
package ru.zalmevia.mobile.patient.doctorprofile

import android.content.Context
import android.content.Intent
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctorprofile.DoctorProfileResponse
import ru.zalmevia.mobile.patient.createrequest.CreateRequestActivity
import ru.zalmevia.mobile.patient.createrequest.model.DoctorData
import ru.zalmevia.mobile.patient.data.repository.DataRepository
import ru.zalmevia.mobile.patient.doctorlist.DoctorScheduleDaysAdapter
import ru.zalmevia.mobile.patient.doctorlist.DoctorScheduleHelper
import ru.zalmevia.mobile.patient.doctorlist.DoctorScheduleTimesAdapter
import ru.zalmevia.mobile.patient.doctorlist.DoctorsDataManager
import ru.zalmevia.mobile.patient.network.CifromedAPI
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.VectorSupportTextView
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.IntentHelper
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent
import ru.zalmevia.mobile.patient.utils.ErrorHelper
import ru.zalmevia.mobile.patient.utils.RxHelper

class DoctorProfileActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_DOCTOR_ID = "EXTRA_DOCTOR_ID"
        private const val EXTRA_IS_PICK_MODE = "EXTRA_IS_PICK_MODE"
        /**
         * Log tag, also handed to ErrorHelper when the profile request fails.
         */
        private val TAG = DoctorProfileActivity::class.java.simpleName

        @JvmStatic
        fun createIntent(context: Context, doctorId: Long, isPickMode: Boolean = false) =
            Intent(context, DoctorProfileActivity::class.java)
                .putExtra(EXTRA_DOCTOR_ID, doctorId)
                .putExtra(EXTRA_IS_PICK_MODE, isPickMode)
    }

    private val doctorsDataManager = DoctorsDataManager.getInstance()

    /**
     * Filled by the application component in onCreate, before fetchDoctorProfile first reads it.
     */
    @Inject
    lateinit var repository: DataRepository

    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var toolbar: Toolbar
    private lateinit var progressBar: ProgressBar
    private lateinit var viewContent: View
    private lateinit var imageViewAvatar: ImageView
    private lateinit var imageViewFFG: ImageView
    private lateinit var textViewFullName: TextView
    private lateinit var textViewPrice: TextView
    private lateinit var imageViewForChildren: ImageView
    private lateinit var imageViewForAdults: ImageView
    private lateinit var textViewWorksWith: TextView
    private lateinit var textViewRequestsClosedValue: TextView
    private lateinit var cardViewSchedule: CardView
    private lateinit var recyclerViewScheduleDays: RecyclerView
    private lateinit var recyclerViewScheduleTimes: RecyclerView
    private lateinit var viewScheduleTimes: View
    private lateinit var cardViewShare: CardView
    private lateinit var cardViewAbout: CardView
    private lateinit var textViewAbout: VectorSupportTextView
    private lateinit var viewAbout: View
    private lateinit var viewAboutDivider: View
    private lateinit var textViewAboutContent: TextView
    private lateinit var textViewInformation: VectorSupportTextView
    private lateinit var viewInformation: View
    private lateinit var textViewSpecializationTitle: TextView
    private lateinit var textViewSpecializationValue: TextView
    private lateinit var textViewRegalia: TextView
    private lateinit var textViewClinicTitle: TextView
    private lateinit var viewClinicContainer: LinearLayout
    private lateinit var textViewEducationTitle: TextView
    private lateinit var viewEducationContainer: LinearLayout
    private lateinit var cardViewSocialMedia: CardView
    private lateinit var textViewSocialMedia: VectorSupportTextView
    private lateinit var viewSocialMedia: View
    private lateinit var viewSocialMediaDivider: View
    private lateinit var viewSocialMediaFb: View
    private lateinit var imageViewSocialMediaFb: ImageView
    private lateinit var viewSocialMediaVk: View
    private lateinit var imageViewSocialMediaVk: ImageView
    private lateinit var viewSocialMediaOwn: View
    private lateinit var imageViewSocialMediaOwn: ImageView
    private lateinit var viewSocialMediaInstagram: View
    private lateinit var imageViewSocialMediaInstagram: ImageView
    private lateinit var textViewCommunication: VectorSupportTextView
    private lateinit var viewCommunication: View
    private lateinit var viewCommunicationChat: View
    private lateinit var textViewCommunicationChat: TextView
    private lateinit var textViewCommunicationAudio: TextView
    private lateinit var viewCommunicationAudio: View
    private lateinit var textViewCommunicationVideo: TextView
    private lateinit var viewCommunicationVideo: View
    private lateinit var textViewMakeAppointment: TextView

    /**
     * Set once in onCreate from the extra. It chooses the button label and whether booking sends
     * an analytics event.
     */
    private var isPickMode = false

    private lateinit var favoriteMenuItem: MenuItem

    private lateinit var doctorScheduleDaysAdapter: DoctorScheduleDaysAdapter

    private lateinit var doctorScheduleTimesAdapter: DoctorScheduleTimesAdapter

    /**
     * Local copy of the favorite flag. It starts from the response and is flipped before the
     * toggle request completes.
     */
    private var favorite = false

    /**
     * Each disposable holds at most one running request; starting a new request disposes the old
     * one.
     */
    private var getDoctorProfileDisposable: Disposable? = null
    private var toggleFavoriteDoctorDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must come before fetchDoctorProfile below, which uses repository.
        PSApplication.getApplicationComponent().inject(this)
        setContentView(R.layout.activity_doctor_profile_redesign)
        bindViews()

        // A deep link carries the doctor id as its last path segment
        val isDeepLink = intent?.data != null
        val doctorId = if (isDeepLink) {
            // The last path segment is parsed as the doctor id. If the URI has no path segments,
            // or the last one is not a number, the id falls back to the extra, and then to -1.
            intent.data!!
                .lastPathSegment
                ?.apply { CifromedAPI.getInstance(this@DoctorProfileActivity) }
                ?.toLongOrNull()
                ?: intent.getLongExtra(EXTRA_DOCTOR_ID, -1L)
        } else {
            // A missing extra yields -1, and that value is passed on to the repository unchanged.
            intent.getLongExtra(EXTRA_DOCTOR_ID, -1L)
        }
        isPickMode = intent.getBooleanExtra(EXTRA_IS_PICK_MODE, false)
        if (isPickMode) {
            // Only the label changes here; the same button starts CreateRequestActivity in both
            // modes.
            textViewMakeAppointment.setText(R.string.doctor_profile_choose)
        } else {
            textViewMakeAppointment.setText(R.string.doctor_profile_make_appointment)
        }

        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.inflateMenu(R.menu.menu_doctor_profile)

        // Must be assigned before fetchDoctorProfile, because showLoading runs when the request is
        // subscribed and it touches this item.
        favoriteMenuItem = toolbar.menu.findItem(R.id.action_favorite)

        // Tapping a day marks it selected, redraws all days and loads that day's times into the
        // times grid. The button is disabled because no time is picked for the new day yet.
        // Example: a day with zero slots hides the times section and leaves the button disabled
        // until another day is chosen.
        doctorScheduleDaysAdapter = DoctorScheduleDaysAdapter(this) {
            doctorScheduleDaysAdapter.setSelected(it)
            doctorScheduleDaysAdapter.notifyDataSetChanged()
            doctorScheduleTimesAdapter.setItems(it.scheduleTimeList)

            // Update UI
            viewScheduleTimes.visibility = if (it.scheduleTimeList.isEmpty()) View.GONE else View.VISIBLE
            textViewMakeAppointment.isEnabled = false

        }
        recyclerViewScheduleDays.run {
            // Nested scrolling is off, so the outer NestedScrollView scrolls the page instead of
            // the horizontal list.
            isNestedScrollingEnabled = false
            adapter = doctorScheduleDaysAdapter
            layoutManager = LinearLayoutManager(this@DoctorProfileActivity, RecyclerView.HORIZONTAL, false)
        }

        // Called with the picked time, or null. The button is enabled only while a time is picked,
        // and its click handler reads selectedTime again before booking.
        doctorScheduleTimesAdapter = DoctorScheduleTimesAdapter(this) {
            doctorScheduleTimesAdapter.notifyDataSetChanged()
            textViewMakeAppointment.isEnabled = it != null
        }
        recyclerViewScheduleTimes.run {
            isNestedScrollingEnabled = false
            adapter = doctorScheduleTimesAdapter
            // Times are shown in a grid of 4 columns.
            layoutManager = GridLayoutManager(this@DoctorProfileActivity, 4)
        }

        // Shares with the id taken from the intent. Booking and favorites instead use
        // doctorSpecializationId from the response.
        cardViewShare.setOnClickListener {
            IntentHelper.shareDoctorProfile(this, doctorId)
        }

        // This handler and the three below work the same way: a tap hides a visible body or shows
        // a hidden one, and sets the header's arrow to right when collapsed or down when expanded.
        textViewAbout.setOnClickListener {
            if (viewAbout.isVisible) {
                viewAbout.isGone = true
                textViewAbout.setCompoundDrawable(2, R.drawable.ic_arrow_right)
            } else {
                viewAbout.isVisible = true
                textViewAbout.setCompoundDrawable(2, R.drawable.ic_arrow_down)
            }
        }

        textViewInformation.setOnClickListener {
            if (viewInformation.isVisible) {
                viewInformation.isGone = true
                textViewInformation.setCompoundDrawable(2, R.drawable.ic_arrow_right)
            } else {
                viewInformation.isVisible = true
                textViewInformation.setCompoundDrawable(2, R.drawable.ic_arrow_down)
            }
        }

        textViewSocialMedia.setOnClickListener {
            if (viewSocialMedia.isVisible) {
                viewSocialMedia.isGone = true
                textViewSocialMedia.setCompoundDrawable(2, R.drawable.ic_arrow_right)
            } else {
                viewSocialMedia.isVisible = true
                textViewSocialMedia.setCompoundDrawable(2, R.drawable.ic_arrow_down)
            }
        }

        textViewCommunication.setOnClickListener {
            if (viewCommunication.isVisible) {
                viewCommunication.isGone = true
                textViewCommunication.setCompoundDrawable(2, R.drawable.ic_arrow_right)
            } else {
                viewCommunication.isVisible = true
                textViewCommunication.setCompoundDrawable(2, R.drawable.ic_arrow_down)
            }
        }

        // The gradient width is measured from each label's current text, so these run after the
        // layout has set the texts.
        setGradient(textViewCommunicationChat)
        setGradient(textViewCommunicationAudio)
        setGradient(textViewCommunicationVideo)

        // Runs after every view and adapter above is ready, since the success handler uses them.
        fetchDoctorProfile(doctorId)

        // Only a change with scrollY above oldScrollY counts. Upward scrolls leave the listener in
        // place, so the event is sent at most once per activity instance.
        nestedScrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            // Downward scrolling
            if (scrollY > oldScrollY) {
                PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.DOCTOR_PROFILE_SCROLLING_OPEN_CARD)

                // disable it so that it does not want to log more than once.
                nestedScrollView.setOnScrollChangeListener(null as NestedScrollView.OnScrollChangeListener?)
            }
        })
    }

    override fun onDestroy() {
        // The profile request and any favorite toggle request are disposed here.
        RxHelper.dispose(getDoctorProfileDisposable)
        RxHelper.dispose(toggleFavoriteDoctorDisposable)
        super.onDestroy()
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private fun bindViews() {
        nestedScrollView = findViewById(R.id.nestedScrollView)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progressBar)
        viewContent = findViewById(R.id.viewContent)
        imageViewAvatar = findViewById(R.id.imageViewAvatar)
        imageViewFFG = findViewById(R.id.imageViewFFG)
        textViewFullName = findViewById(R.id.textViewFullName)
        textViewPrice = findViewById(R.id.textViewPrice)
        imageViewForChildren = findViewById(R.id.imageViewForChildren)
        imageViewForAdults = findViewById(R.id.imageViewForAdults)
        textViewWorksWith = findViewById(R.id.textViewWorksWith)
        textViewRequestsClosedValue = findViewById(R.id.textViewRequestsClosedValue)
        cardViewSchedule = findViewById(R.id.cardViewSchedule)
        recyclerViewScheduleDays = findViewById(R.id.recyclerViewScheduleDays)
        recyclerViewScheduleTimes = findViewById(R.id.recyclerViewScheduleTimes)
        viewScheduleTimes = findViewById(R.id.viewScheduleTimes)
        cardViewShare = findViewById(R.id.cardViewShare)
        cardViewAbout = findViewById(R.id.cardViewAbout)
        textViewAbout = findViewById(R.id.textViewAbout)
        viewAbout = findViewById(R.id.viewAbout)
        viewAboutDivider = findViewById(R.id.viewAboutDivider)
        textViewAboutContent = findViewById(R.id.textViewAboutContent)
        textViewInformation = findViewById(R.id.textViewInformation)
        viewInformation = findViewById(R.id.viewInformation)
        textViewSpecializationTitle = findViewById(R.id.textViewSpecializationTitle)
        textViewSpecializationValue = findViewById(R.id.textViewSpecializationValue)
        textViewRegalia = findViewById(R.id.textViewRegalia)
        textViewClinicTitle = findViewById(R.id.textViewClinicTitle)
        viewClinicContainer = findViewById(R.id.viewClinicContainer)
        textViewEducationTitle = findViewById(R.id.textViewEducationTitle)
        viewEducationContainer = findViewById(R.id.viewEducationContainer)
        cardViewSocialMedia = findViewById(R.id.cardViewSocialMedia)
        textViewSocialMedia = findViewById(R.id.textViewSocialMedia)
        viewSocialMedia = findViewById(R.id.viewSocialMedia)
        viewSocialMediaDivider = findViewById(R.id.viewSocialMediaDivider)
        viewSocialMediaFb = findViewById(R.id.viewSocialMediaFb)
        imageViewSocialMediaFb = findViewById(R.id.imageViewSocialMediaFb)
        viewSocialMediaVk = findViewById(R.id.viewSocialMediaVk)
        imageViewSocialMediaVk = findViewById(R.id.imageViewSocialMediaVk)
        viewSocialMediaOwn = findViewById(R.id.viewSocialMediaOwn)
        imageViewSocialMediaOwn = findViewById(R.id.imageViewSocialMediaOwn)
        viewSocialMediaInstagram = findViewById(R.id.viewSocialMediaInstagram)
        imageViewSocialMediaInstagram = findViewById(R.id.imageViewSocialMediaInstagram)
        textViewCommunication = findViewById(R.id.textViewCommunication)
        viewCommunication = findViewById(R.id.viewCommunication)
        viewCommunicationChat = findViewById(R.id.viewCommunicationChat)
        textViewCommunicationChat = findViewById(R.id.textViewCommunicationChat)
        textViewCommunicationAudio = findViewById(R.id.textViewCommunicationAudio)
        viewCommunicationAudio = findViewById(R.id.viewCommunicationAudio)
        textViewCommunicationVideo = findViewById(R.id.textViewCommunicationVideo)
        viewCommunicationVideo = findViewById(R.id.viewCommunicationVideo)
        textViewMakeAppointment = findViewById(R.id.textViewMakeAppointment)
    }

    /**
     * Paints the text with a gradient between the two communication colors, from (0,0) to (text
     * width, text size). CLAMP holds the end colors past those points. Example: text 120 px wide
     * at 40 px size gets a gradient over a 120 by 40 box. The width is taken from the text at call
     * time, so a label whose text changes later needs this call again.
     */
    private fun setGradient(textView: TextView) {
        val textShader: Shader = LinearGradient(
            0f, 0f, textView.paint.measureText(textView.text.toString()), textView.textSize,
            ContextCompat.getColor(this, R.color.doctorProfileCommunicationTypeColorFrom),
            ContextCompat.getColor(this, R.color.doctorProfileCommunicationTypeColorTo),
            Shader.TileMode.CLAMP
        )
        textView.paint.shader = textShader
    }

    /**
     * The request runs on the io scheduler and its result is handled on the main thread.
     * doOnSubscribe switches to the loading state as the request starts. Errors go to ErrorHelper,
     * and success goes to handleFetchDoctorProfileSuccess.
     */
    private fun fetchDoctorProfile(doctorId: Long) {
        // Drops any earlier profile request, so a late result from it cannot overwrite this one.
        RxHelper.dispose(getDoctorProfileDisposable)
        getDoctorProfileDisposable = repository
            .getDoctorProfile(doctorId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading() }
            .subscribe({ doctorProfile ->
                handleFetchDoctorProfileSuccess(doctorProfile)
            }, { error ->
                ErrorHelper.handleError(this@DoctorProfileActivity, error, TAG)
            })
    }

    /**
     * Fills the screen from one response and sets the handlers that need it: booking, favorite and
     * the social links. Each section is shown or hidden from its own field, so a second call
     * resets visibility instead of only adding to it. hideLoading comes last, so the content
     * appears already filled.
     */
    private fun handleFetchDoctorProfileSuccess(doctorProfile: DoctorProfileResponse) {
        val scheduleDays = doctorProfile.schedule.let { schedule ->
            val slots = schedule?.slots
            // A null schedule passes null slots to the helper. The same scheduleDays list feeds
            // the day adapter and is passed on to the booking screen.
            DoctorScheduleHelper.mapSlotsToScheduleDays(slots)
        }

        // Replaces any earlier handler with one bound to this response. A click with no time
        // picked does nothing.
        textViewMakeAppointment.setOnClickListener {
            val selectedTime = doctorScheduleTimesAdapter.selectedTime
            if (selectedTime != null) {
                // The id sent to the booking screen is doctorSpecializationId, and the date comes
                // from the picked time, not from the selected day.
                val doctorData = DoctorData(
                    doctorId = doctorProfile.doctorSpecializationId,
                    fullName = doctorProfile.fullName,
                    specializations = doctorProfile.specializationsText,
                    specializationList = doctorProfile.specializationList,
                    price = doctorProfile.price,
                    avatarUrl = doctorProfile.avatarUrl,
                    communicationTypeAudio = doctorProfile.allowAudio,
                    communicationTypeVideo = doctorProfile.allowVideo,
                    scheduleDayItems = scheduleDays,
                    selectedDate = selectedTime.date,
                    clinicId = doctorProfile.firstClinicId
                )
                val intent = CreateRequestActivity.createIntent(this, doctorData)
                // With CLEAR_TOP and SINGLE_TOP, an existing CreateRequestActivity in the task is
                // brought forward. Activities above it are cleared, and it receives the intent
                // instead of a new instance being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent)

                // The booking event is sent only outside pick mode.
                if (!isPickMode) {
                    PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.DOCTOR_PROFILE_SIGN_UP_WITH_SLOTS_OPEN_CARD)
                }
            }
        }

        // Only the days are loaded here; the times grid stays empty until a day is tapped.
        doctorScheduleDaysAdapter.setItems(scheduleDays)

        // The listener is set only once data is present, and showLoading keeps the item hidden
        // until then. Returning true marks the click as handled.
        favoriteMenuItem.setOnMenuItemClickListener {
            toggleFavoriteDoctor(doctorProfile.doctorSpecializationId)
            true
        }

        favorite = doctorProfile.favorite
        updateFavoriteView()

        // The avatar is cropped to a circle and fades in when it loads.
        Glide.with(this)
            .load(doctorProfile.avatarUrl)
            .circleCrop()
            .transition(DrawableTransitionOptions().crossFade())
            .into(imageViewAvatar)

        textViewFullName.text = doctorProfile.fullName

        textViewPrice.text = PSStringUtils.buildPrice(doctorProfile.price)

        textViewSpecializationValue.text = doctorProfile.specializationsText

        // The count is shown as a whole number. setGradient must run after the text is set,
        // because the gradient width comes from this new text.
        textViewRequestsClosedValue.text = doctorProfile.closedRequests.toInt().toString()
        setGradient(textViewRequestsClosedValue)
        val hasFFG = doctorProfile.hasFFG
        imageViewFFG.isVisible = hasFFG
        // The whole social card is hidden when the response reports no social networks. The rows
        // below are also hidden one by one.
        cardViewSocialMedia.isGone = doctorProfile.areSocialNetworksEmpty()

        // Communication
        viewCommunicationAudio.isVisible = doctorProfile.allowAudio
        // Audio and video rows follow their flags. The chat row is never changed here, so it keeps
        // its layout visibility.
        viewCommunicationVideo.isVisible = doctorProfile.allowVideo

        // Works with
        when {
            // The combined case is checked first so that the single-flag branches match only one
            // group. If neither flag is set, no branch runs and the text and icons keep their
            // previous state.
            doctorProfile.worksWithChildren && doctorProfile.worksWithAdults -> {
                textViewWorksWith.setText(R.string.doctor_profile_for_all)
                imageViewForChildren.isVisible = true
                imageViewForAdults.isVisible = true
            }
            doctorProfile.worksWithChildren -> {
                textViewWorksWith.setText(R.string.doctor_profile_for_children)
                imageViewForChildren.isVisible = true
                imageViewForAdults.isGone = true
            }
            doctorProfile.worksWithAdults -> {
                textViewWorksWith.setText(R.string.doctor_profile_for_adults)
                imageViewForChildren.isGone = true
                imageViewForAdults.isVisible = true
            }
        }

        // About
        if (doctorProfile.about.isNullOrBlank()) {
            // isNullOrBlank also hides the card when the text is only whitespace.
            cardViewAbout.isGone = true
        } else {
            cardViewAbout.isVisible = true
            textViewAboutContent.text = doctorProfile.about
        }

        // Regalia
        if (doctorProfile.isRegaliaEmpty()) {
            // isRegaliaEmpty decides visibility; regaliaText is read only when it is not empty.
            textViewRegalia.isGone = true
        } else {
            textViewRegalia.text = doctorProfile.regaliaText
            textViewRegalia.isVisible = true
        }

        // Social media
        if (doctorProfile.socialNetworks.fb.isNullOrBlank()) {
            // Each of the four networks follows the same rule: a null or blank URL hides its row,
            // otherwise the icon opens that URL through IntentHelper.
            viewSocialMediaFb.isGone = true
        } else {
            viewSocialMediaFb.isVisible = true
            imageViewSocialMediaFb.setOnClickListener { IntentHelper.openUrl(this, doctorProfile.socialNetworks.fb) }
        }
        if (doctorProfile.socialNetworks.vk.isNullOrBlank()) {
            viewSocialMediaVk.isGone = true
        } else {
            viewSocialMediaVk.isVisible = true
            imageViewSocialMediaVk.setOnClickListener { IntentHelper.openUrl(this, doctorProfile.socialNetworks.vk) }
        }

        if (doctorProfile.socialNetworks.inst.isNullOrBlank()) {
            viewSocialMediaInstagram.isGone = true
        } else {
            viewSocialMediaInstagram.isVisible = true
            imageViewSocialMediaInstagram.setOnClickListener {
                IntentHelper.openUrl(
                    this,
                    doctorProfile.socialNetworks.inst
                )
            }
        }

        if (doctorProfile.socialNetworks.own.isNullOrBlank()) {
            viewSocialMediaOwn.isGone = true
        } else {
            viewSocialMediaOwn.isVisible = true
            imageViewSocialMediaOwn.setOnClickListener {
                IntentHelper.openUrl(
                    this,
                    doctorProfile.socialNetworks.own
                )
            }
        }

        // Clinics
        if (doctorProfile.clinics.isEmpty()) {
            // With no clinics, both the title and the container are hidden.
            textViewClinicTitle.isGone = true
            viewClinicContainer.isGone = true
        } else {
            textViewClinicTitle.isVisible = true
            viewClinicContainer.isVisible = true
            // Earlier rows are cleared first, so a repeated success call does not add duplicate
            // clinics.
            viewClinicContainer.removeAllViews()
            for (item in doctorProfile.clinics) {
                // Each clinic string becomes one inflated row with the clinic icon. It is inflated
                // without attaching, then added with addView.
                val itemView = layoutInflater.inflate(R.layout.item_doctor_profile_information, viewClinicContainer, false)
                    .findViewById<VectorSupportTextView>(R.id.textViewTitle).apply {
                        text = item
                        setCompoundDrawable(0, R.drawable.ic_doctor_profile_information_clinic)
                    }
                viewClinicContainer.addView(itemView)
            }
        }

        // Education
        if (doctorProfile.educations.isEmpty()) {
            textViewEducationTitle.isGone = true
            viewEducationContainer.isGone = true
        } else {
            textViewEducationTitle.isVisible = true
            viewEducationContainer.isVisible = true
            // Cleared first for the same reason as the clinics. Each row shows only the education
            // item's title.
            viewEducationContainer.removeAllViews()
            for (item in doctorProfile.educations) {
                val itemView = layoutInflater.inflate(R.layout.item_doctor_profile_information, viewEducationContainer, false)
                    .findViewById<VectorSupportTextView>(R.id.textViewTitle).apply {
                        text = item.title
                        setCompoundDrawable(0, R.drawable.ic_doctor_profile_information_education)
                    }
                viewEducationContainer.addView(itemView)
            }
        }

        // Shows the content and the favorite item only after every section above is filled.
        hideLoading()
    }

    /**
     * Updates the icon at once, before the server answers. The menu item is disabled while the
     * request runs, so a second tap cannot start an overlapping toggle.
     */
    private fun toggleFavoriteDoctor(doctorId: Long) {
        favorite = !favorite
        updateFavoriteView()

        // Disposing an earlier toggle stops its callbacks, so they cannot re-enable the item or
        // revert the flag.
        RxHelper.dispose(toggleFavoriteDoctorDisposable)
        toggleFavoriteDoctorDisposable = repository
            .toggleDoctorFavorite(doctorId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { favoriteMenuItem.isEnabled = false }
            .subscribe({ _ ->
                favoriteMenuItem.isEnabled = true
            }, { error ->
                Log.e(TAG, error.toString())
                Toast.makeText(this@DoctorProfileActivity, error.toString(), Toast.LENGTH_SHORT).show()
                // On failure the flag and icon go back to their state before the tap, and the
                // error text is shown in a toast.
                favorite = !favorite
                updateFavoriteView()
                favoriteMenuItem.isEnabled = true
            })
    }

    /**
     * The icon reflects only the local favorite field; callers change the field first, then call
     * this.
     */
    private fun updateFavoriteView() {
        if (favorite) {
            favoriteMenuItem.setIcon(R.drawable.ic_doctor_profile_favorite_selected)
        } else {
            favoriteMenuItem.setIcon(R.drawable.ic_doctor_profile_favorite)
        }
    }

    /**
     * The favorite item is hidden and disabled while loading, so it cannot be tapped before its
     * listener exists.
     */
    private fun showLoading() {
        progressBar.isVisible = true
        viewContent.isGone = true
        favoriteMenuItem.isVisible = false
        favoriteMenuItem.isEnabled = false
    }

    /**
     * Reverses showLoading; it is called only at the end of a successful profile load.
     */
    private fun hideLoading() {
        progressBar.isGone = true
        viewContent.isVisible = true
        favoriteMenuItem.isVisible = true
        favoriteMenuItem.isEnabled = true
    }
}
