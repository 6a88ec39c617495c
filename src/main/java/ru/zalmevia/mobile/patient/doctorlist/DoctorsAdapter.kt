/*
 * Shows a scrolling list of doctor cards, each of which can expand an inline schedule where the
 * user picks a day and then a time slot before booking. All per-card state lives in adapter maps
 * keyed by doctorSpecializationId, not in the view holders, so recycled holders rebuild each card
 * from those maps in bind. The usual flow is: Make Appointment asks the caller to load a schedule,
 * setLoading and setSchedule fill the maps, then day and time taps update the maps and rebind the
 * card. Collapse clears that card's entries, and setItems resets all state at once.
 */
package ru.zalmevia.mobile.patient.doctorlist

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.util.Date

import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctors.DoctorItem
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.VectorSupportHelper
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent

/**
 * The caller supplies callbacks for card taps, schedule loading and booking.
 * isGrownupsAndChildrenFilter only decides whether the children and adults badges may show at all.
 */
class DoctorsAdapter(
    context: Context,
    private val isGrownupsAndChildrenFilter: Boolean = true,
    private val onClick: (doctorItem: DoctorItem) -> Unit,
    private val onOpenSchedule: (position: Int, doctorItem: DoctorItem) -> Unit,
    private val onMakeAppointmentClick: (doctorItem: DoctorItem, date: Date) -> Unit,
    private val onMakeKTGAppointmentClick: (doctorItem: DoctorItem) -> Unit
) : RecyclerView.Adapter<DoctorsAdapter.DoctorViewHolder>() {

    /**
     * Holds the bound cards in display order. Positions passed to the notify calls and callbacks
     * index into this list.
     */
    private val items = mutableListOf<DoctorItem>()
    private val inflater = LayoutInflater.from(context)

    /**
     * Holds the ids of cards whose schedule request is in flight; while an id is present, bind
     * shows that card's progress bar.
     */
    private val loadingSet = mutableSetOf<Long>()

    /**
     * A card counts as expanded exactly while its id has an entry here; bind reads a missing entry
     * as a collapsed card.
     */
    internal val schedulesMap = mutableMapOf<Long, List<ScheduleDayItem>>()
    /**
     * Holds the chosen day per card. Choosing a new day also drops that card's entry in
     * scheduleTimesMap, so a time always belongs to the current day.
     */
    internal val scheduleDaysMap = mutableMapOf<Long, ScheduleDayItem>()
    internal val scheduleTimesMap = mutableMapOf<Long, ScheduleTimeItem>()
    /**
     * When no entry exists, the KTG button's visibility comes from the doctor's specializations.
     * False hides the button after Make Appointment is pressed; true shows it again after Collapse
     * for KTG doctors.
     */
    internal val ktgButtonMap = mutableMapOf<Long, Boolean>()

    /**
     * Is an inner class so its click handlers can write the adapter's state maps and call
     * notifyItemChanged directly.
     */
    inner class DoctorViewHolder(itemView: View,
                                 onClick: (doctorItem: DoctorItem) -> Unit,
                                 onOpenSchedule: (position: Int, doctorItem: DoctorItem) -> Unit,
                                 onMakeAppointmentClick: (doctorItem: DoctorItem, date: Date) -> Unit,
                                 onMakeKTGAppointmentClick: (doctorItem: DoctorItem) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        private val viewRoot = itemView.findViewById<View>(R.id.viewRoot)
        private val imageViewAvatar = itemView.findViewById<ImageView>(R.id.imageViewAvatar)
        private val imageViewFavorite =
            itemView.findViewById<ImageView>(R.id.imageViewFavorite)
        private val textViewFullName = itemView.findViewById<TextView>(R.id.textViewFullName)
        private val imageViewFFG = itemView.findViewById<ImageView>(R.id.imageViewFFG)
        private val imageViewForChildren =
            itemView.findViewById<ImageView>(R.id.imageViewForChildren)
        private val imageViewForAdults =
            itemView.findViewById<ImageView>(R.id.imageViewForAdults)
        private val textViewSpecialization =
            itemView.findViewById<TextView>(R.id.textViewSpecialization)
        private val viewScheduleDivider = itemView.findViewById<View>(R.id.viewScheduleDivider)
        private val recyclerViewScheduleDays =
            itemView.findViewById<RecyclerView>(R.id.recyclerViewScheduleDays)
        private val recyclerViewScheduleTimes =
            itemView.findViewById<RecyclerView>(R.id.recyclerViewScheduleTimes)
        private val textViewRating = itemView.findViewById<TextView>(R.id.textViewRating)
        private val textViewPrice = itemView.findViewById<TextView>(R.id.textViewPrice)
        private val textViewCollapse = itemView.findViewById<TextView>(R.id.textViewCollapse)
        private val buttonMakeAppointment =
            itemView.findViewById<Button>(R.id.buttonMakeAppointment)
        private val buttonMakeKtgAppointment = itemView.findViewById<Button>(R.id.buttonKtg)
        private val progressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)
        private val textViewNextPossibleAppointment =
            itemView.findViewById<TextView>(R.id.textViewNextPossibleAppointment)
        private val textViewExperience = itemView.findViewById<TextView>(R.id.textViewExperience)

        private val doctorScheduleDaysAdapter: DoctorScheduleDaysAdapter
        private val doctorScheduleTimesAdapter: DoctorScheduleTimesAdapter

        // Both are set on every bind. The click handlers' non-null assertions rely on the holder
        // having been bound before any tap can reach it.
        private var doctorItem: DoctorItem? = null
        private var position: Int? = null

        init {
            viewRoot.setOnClickListener {
                // NO_POSITION means the holder is being removed or is not yet laid out, so the tap
                // is ignored rather than acting on a stale card.
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }

                doctorItem?.let(onClick)
            }

            // Picking a day records it for this card, clears any time chosen earlier and rebinds,
            // so showSchedule fills the times grid for the new day.
            doctorScheduleDaysAdapter =
                DoctorScheduleDaysAdapter(
                    itemView.context,
                    { scheduleDay: ScheduleDayItem ->
                        if (adapterPosition == RecyclerView.NO_POSITION) {
                            return@DoctorScheduleDaysAdapter
                        }

                        scheduleDaysMap[doctorItem!!.doctorSpecializationId] = scheduleDay
                        scheduleTimesMap.remove(doctorItem!!.doctorSpecializationId)
                        // The Unit payload makes this a partial change, which lets RecyclerView
                        // rebind the same holder in place instead of animating a swap.
                        notifyItemChanged(position!!, Unit)
                    })

            recyclerViewScheduleDays.setNestedScrollingEnabled(false)
            recyclerViewScheduleDays.setAdapter(doctorScheduleDaysAdapter)
            recyclerViewScheduleDays.setLayoutManager(
                LinearLayoutManager(
                    itemView.context,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )
            )

            doctorScheduleTimesAdapter =
                DoctorScheduleTimesAdapter(itemView.context,
                    { scheduleTime: ScheduleTimeItem? ->
                        if (adapterPosition == RecyclerView.NO_POSITION) {
                            return@DoctorScheduleTimesAdapter
                        }

                        // A null time clears the choice, so the card drops back to the day-only
                        // state and the booking button loses its selected look.
                        if (scheduleTime == null) {
                            scheduleTimesMap.remove(doctorItem!!.doctorSpecializationId)
                        } else {
                            scheduleTimesMap[doctorItem!!.doctorSpecializationId] = scheduleTime
                        }
                        notifyItemChanged(position!!, Unit)
                    })

            recyclerViewScheduleTimes.setNestedScrollingEnabled(false)
            recyclerViewScheduleTimes.setAdapter(doctorScheduleTimesAdapter)
            // Time slots are laid out four per row; days above scroll horizontally in a single
            // row.
            recyclerViewScheduleTimes.setLayoutManager(GridLayoutManager(itemView.context, 4))

            buttonMakeAppointment.setText(R.string.doctor_list_make_appointment)
            // Starts in the selected look, which hideSchedule also sets. showSchedule clears it
            // until a time is chosen.
            buttonMakeAppointment.setSelected(true)
            // The same button first opens the schedule and later books. With no days loaded it
            // asks the caller to fetch them. With a day and a time selected it books that slot,
            // and with a day but no time it does nothing.
            buttonMakeAppointment.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }

                // Hides the KTG button on this card from the next rebind until Collapse restores
                // it.
                ktgButtonMap[doctorItem!!.doctorSpecializationId] = false

                // The days adapter is empty only while the card is collapsed, because hideSchedule
                // clears it; that makes this the expand request.
                if (doctorScheduleDaysAdapter.isEmpty()) {
                    onOpenSchedule.invoke(position!!, doctorItem!!)
                }

                if (doctorScheduleDaysAdapter.isDaySelected()) {
                    val doctorScheduleTimeItem = doctorScheduleTimesAdapter.selectedTime

                    if (doctorScheduleTimeItem == null) {
                        return@setOnClickListener
                    }

                    onMakeAppointmentClick.invoke(doctorItem!!, doctorScheduleTimeItem.date)
                }
            }

            // Hands the bound doctor to the caller for KTG booking. The button's visibility is
            // decided in bind.
            buttonMakeKtgAppointment.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }

                onMakeKTGAppointmentClick.invoke(doctorItem!!)
            }
        }

        // Expands the card and restores any stored selection. With no day, the times grid is
        // emptied. With a day, the list scrolls to it and shows its times. With a time as well,
        // that time is highlighted and the button is marked ready.
        private fun showSchedule(
            scheduleDayList: List<ScheduleDayItem>,
            scheduleDayItem: ScheduleDayItem?,
            scheduleTimeItem: ScheduleTimeItem?
        ) {
            viewScheduleDivider.visibility = View.VISIBLE

            recyclerViewScheduleDays.visibility = View.VISIBLE
            recyclerViewScheduleTimes.visibility = View.VISIBLE

            textViewCollapse.visibility = View.VISIBLE

            doctorScheduleDaysAdapter.setItems(scheduleDayList)

            // The times grid is cleared explicitly, because a recycled holder may still show slots
            // from another card.
            if (scheduleDayItem == null) {
                doctorScheduleTimesAdapter.setItems(mutableListOf())
                buttonMakeAppointment.isSelected = false
            } else {
                doctorScheduleDaysAdapter.setSelected(scheduleDayItem)
                // Scrolls to the restored day so the highlighted chip is on screen after a rebind.
                recyclerViewScheduleDays.scrollToPosition(
                    doctorScheduleDaysAdapter.getSelectedPosition()
                )

                doctorScheduleTimesAdapter.setItems(scheduleDayItem.scheduleTimeList)

                if (scheduleTimeItem == null) {
                    buttonMakeAppointment.isSelected = false
                } else {
                    doctorScheduleTimesAdapter.setSelected(scheduleTimeItem)

                    buttonMakeAppointment.isSelected = true
                    // Sends an analytics event on every bind of a card that has a selected time,
                    // including rebinds of the same selection.
                    PSApplication.getAnalyticsHelper()
                        .dispatchEvent(AnalyticsEvent.DOCTOR_LIST_SLOT_CHOZEN_CLOSED_CARD)
                }
            }
        }

        // Collapses the card. Both inner adapters are emptied, so the next Make Appointment tap
        // sees an empty days adapter and asks for the schedule again.
        private fun hideSchedule() {
            viewScheduleDivider.visibility = View.GONE

            recyclerViewScheduleDays.visibility = View.GONE
            recyclerViewScheduleTimes.visibility = View.GONE

            textViewCollapse.visibility = View.GONE

            doctorScheduleDaysAdapter.setItems(mutableListOf())
            doctorScheduleTimesAdapter.setItems(mutableListOf())

            buttonMakeAppointment.isSelected = true
        }

        // Fills the card from the doctor and the adapter state passed in by onBindViewHolder. A
        // null day list means the card is collapsed, so the schedule is hidden before the rest of
        // the card is filled.
        fun bind(
            doctorItem: DoctorItem,
            position: Int,
            loading: Boolean,
            scheduleDayList: List<ScheduleDayItem>?,
            scheduleDayItem: ScheduleDayItem?,
            scheduleTimeItem: ScheduleTimeItem?,
            ktgButtonVisible: Boolean?
        ) {
            this.doctorItem = doctorItem
            this.position = position

            if (scheduleDayList == null) {
                hideSchedule()
            } else {
                showSchedule(scheduleDayList, scheduleDayItem, scheduleTimeItem)
            }

            val defaultAvatarImage = VectorSupportHelper.getDrawable(
                itemView.context,
                R.drawable.ic_doctor_list_avatar_placeholder
            )

            // Loads the avatar as a bitmap, crops it to fill and then to a circle, and shows the
            // placeholder drawable until it loads.
            Glide.with(itemView.context)
                .asBitmap()
                .load(doctorItem.avatarUrl)
                .centerCrop()
                .circleCrop()
                .placeholder(defaultAvatarImage)
                .into(imageViewAvatar)

            textViewFullName.text = doctorItem.fullName

            textViewSpecialization.text = doctorItem.specializations

            imageViewFFG.visibility = if (doctorItem.hasFFG()) View.VISIBLE else View.GONE
            // When the filter flag is off, both age badges stay hidden whatever the doctor's flags
            // say.
            if (isGrownupsAndChildrenFilter) {
                imageViewForChildren.visibility =
                    if (doctorItem.isForChildren) View.VISIBLE else View.GONE
                imageViewForAdults.visibility =
                    if (doctorItem.isForAdults) View.VISIBLE else View.GONE
            } else {
                imageViewForChildren.visibility = View.GONE
                imageViewForAdults.visibility = View.GONE
            }

            imageViewFavorite.visibility =
                if (doctorItem.isFavourite) View.VISIBLE else View.GONE

            textViewPrice.text =
                PSStringUtils.buildPrice(doctorItem.price)

            progressBar.visibility = if (loading) View.VISIBLE else View.GONE

            val experienceInYears: String =
                PSDateUtils.getExperienceInYearsFormatted(itemView.context, doctorItem.experience)
            textViewExperience.text = itemView.resources.getString(
                R.string.doctor_list_experience,
                experienceInYears
            )

            initNextPossibleAppointment(doctorItem)

            // 52 is the id of the KTG specialization
            val isKTG = doctorItem.specializationList.any { it.id == 52L }

            // When isFoodFessional is true, this block is skipped and the KTG button's visibility
            // is left unchanged by bind.
            if (!PSApplication.getInstance().isFoodFessional) {
                // A stored flag overrides the specialization check. For example, a KTG doctor with
                // a false entry after Make Appointment keeps the button hidden.
                if (ktgButtonVisible == null) {
                    buttonMakeKtgAppointment.visibility = if (isKTG) View.VISIBLE else View.GONE
                }

                ktgButtonVisible?.let {
                    buttonMakeKtgAppointment.visibility = if (it) View.VISIBLE else View.GONE
                }
            }

            // The listener is set again on each bind because it captures this bind's doctor,
            // position and KTG check rather than reading holder fields.
            textViewCollapse.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }

                // Only KTG doctors get a true entry, which shows the button again after
                // collapsing. For other doctors the map entry stays as it was.
                if (isKTG) {
                    ktgButtonMap[doctorItem.doctorSpecializationId] = true
                }

                schedulesMap.remove(doctorItem.doctorSpecializationId)
                scheduleDaysMap.remove(doctorItem.doctorSpecializationId)
                scheduleTimesMap.remove(doctorItem.doctorSpecializationId)

                // Removing the three map entries makes the next bind see a null day list and call
                // hideSchedule.
                notifyItemChanged(position, Unit)
            }
        }

        private fun initRating(rating: Float) {
            val text = itemView.resources.getString(R.string.doctor_list_rating, rating)

            textViewRating.text = text

            val textWidth = textViewRating.paint.measureText(text)

            val textHeight = textViewRating.textSize
            val shader: Shader = LinearGradient(
                0f,
                0f,
                textWidth,
                textHeight,
                ContextCompat.getColor(itemView.context, R.color.doctor_card_item_rating_start_color),
                ContextCompat.getColor(itemView.context, R.color.doctor_card_item_rating_end_color),
                Shader.TileMode.CLAMP
            )

            textViewRating.paint.setShader(shader)
        }

        // Builds the "next possible appointment" line and colors only the inserted part. That part
        // is an empty-state text when there is no closest slot; otherwise it reads today, tomorrow
        // or the date as dd.MM.yyyy.
        private fun initNextPossibleAppointment(doctorItem: DoctorItem) {
            if (doctorItem.closestSlot == null) {
                val substr = itemView.resources.getString(R.string.doctor_list_next_possible_appointment_empty)
                val format = itemView.resources.getString(R.string.doctor_list_next_possible_appointment, substr)
                val start = format.indexOf(substr)
                // The end is one past the last place in the whole text where substr's final
                // character appears. For example, with the text "Next: today" and substr "today",
                // start is 6 and end is 11.
                val end = format.lastIndexOf(substr.last()) + 1

                val span = ForegroundColorSpan(itemView.resources.getColor(R.color.next_possible_appointment_color))
                val sp = SpannableStringBuilder(format)
                // SPAN_EXCLUSIVE_INCLUSIVE means text inserted at the span's end would also take
                // the color, while text inserted at its start would not.
                sp.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

                textViewNextPossibleAppointment.text = sp
            }
            else {
                // The today and tomorrow checks run first, so a date string is used only for slots
                // further away.
                val substr = when {
                    PSDateUtils.isTodayDate(doctorItem.closestSlotDate) -> itemView.resources.getString(R.string.doctor_list_next_possible_appointment_today)
                    PSDateUtils.isTomorrowDate(doctorItem.closestSlotDate) -> itemView.resources.getString(R.string.doctor_list_next_possible_appointment_tomorrow)
                    else -> PSDateUtils.dateToDateString(doctorItem.closestSlotDate, "dd.MM.yyyy")
                }

                val format = itemView.resources.getString(R.string.doctor_list_next_possible_appointment, substr)
                val start = format.indexOf(substr)
                val end = format.lastIndexOf(substr.last()) + 1

                val span = ForegroundColorSpan(itemView.resources.getColor(R.color.next_possible_appointment_color))
                val sp = SpannableStringBuilder(format)
                sp.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

                textViewNextPossibleAppointment.text = sp
            }
        }
    }

    /**
     * Each holder gets the adapter's callbacks, and its inner schedule adapters are created once
     * here rather than on every bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DoctorViewHolder {
        val itemView = inflater.inflate(R.layout.item_doctor, parent, false)

        return DoctorViewHolder(itemView, onClick, onOpenSchedule, onMakeAppointmentClick, onMakeKTGAppointmentClick)
    }

    /**
     * Looks up every piece of state by the item's doctorSpecializationId, so a card keeps its
     * loading, schedule and selection state even when its holder is recycled.
     */
    override fun onBindViewHolder(holder: DoctorViewHolder, position: Int) {
        val item = items[position]

        holder.bind(
            item,
            position,
            loadingSet.contains(item.doctorSpecializationId),
            schedulesMap[item.doctorSpecializationId],
            scheduleDaysMap[item.doctorSpecializationId],
            scheduleTimesMap[item.doctorSpecializationId],
            ktgButtonMap[item.doctorSpecializationId]
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Replaces the list and clears all per-card state, so no expanded schedule or selection
     * carries over to the new items.
     */
    fun setItems(items: List<DoctorItem>) {
        this.items.clear()
        this.items.addAll(items)

        loadingSet.clear()
        schedulesMap.clear()
        scheduleDaysMap.clear()
        scheduleTimesMap.clear()

        ktgButtonMap.clear()

        notifyDataSetChanged()
    }

    /**
     * Appends items but keeps all per-card state, so cards already expanded stay expanded after
     * more items are loaded.
     */
    fun addItems(items: List<DoctorItem>) {
        this.items.addAll(items)

        notifyDataSetChanged()
    }

    /**
     * Shows the progress bar on one card. The caller passes the position so only that card is
     * rebound.
     */
    fun setLoading(position: Int, doctorSpecializationId: Long) {
        loadingSet.add(doctorSpecializationId)
        notifyItemChanged(position, Unit)
    }

    /**
     * Hides the progress bar without storing a schedule, for example when loading ends without
     * data.
     */
    fun removeLoading(position: Int, doctorSpecializationId: Long) {
        loadingSet.remove(doctorSpecializationId)
        notifyItemChanged(position, Unit)
    }

    /**
     * Clears the loading mark and stores the days in one step, so the rebind shows the expanded
     * schedule without the spinner. An empty list still counts as expanded.
     */
    fun setSchedule(position: Int, doctorSpecializationId: Long, items: List<ScheduleDayItem>) {
        loadingSet.remove(doctorSpecializationId)
        schedulesMap[doctorSpecializationId] = items
        notifyItemChanged(position, Unit)
    }

    /**
     * Returns null for cards that are collapsed or not yet loaded.
     */
    fun getSchedule(doctorSpecializationId: Long): List<ScheduleDayItem>? {
        return schedulesMap[doctorSpecializationId]
    }
}
