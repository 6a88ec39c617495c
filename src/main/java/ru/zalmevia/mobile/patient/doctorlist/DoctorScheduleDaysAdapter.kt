/*
 * Shows schedule days as a day-of-month number and a short weekday name, highlighting at most one
 * selected day. The selection is kept as an index in selectedPosition; it is changed by a tap in a
 * view holder or by setSelected, and cleared by setItems. Each change rebinds only the old and new
 * rows. Taps also pass the bound item to the onClick callback.
 */
package ru.zalmevia.mobile.patient.doctorlist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.DAY_OF_WEEK
import java.util.Locale
import ru.zalmevia.mobile.patient.R

class DoctorScheduleDaysAdapter(context: Context, private val onClick: (ScheduleDayItem) -> Unit) :
        RecyclerView.Adapter<DoctorScheduleDaysAdapter.DoctorScheduleDayViewHolder>() {

    private val items = mutableListOf<ScheduleDayItem>()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    private var selectedPosition: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DoctorScheduleDayViewHolder {

        val view: View = inflater.inflate(R.layout.week_day_item, parent, false)

        return DoctorScheduleDayViewHolder(view);
    }

    override fun onBindViewHolder(viewHolder: DoctorScheduleDayViewHolder, position: Int) {

        // A row counts as selected only when a selection exists and equals this position; with no
        // selection, every row binds as unselected.
        val current = selectedPosition?.let {
            it == position
        } ?: false

        viewHolder.bind(position, items[position], current)
    }

    override fun getItemCount(): Int {
        return items.count()
    }

    fun setItems(items: List<ScheduleDayItem>) {
        this.items.clear()
        this.items.addAll(items)
        // The selection is cleared because an old index would point at a different day in the new
        // list.
        selectedPosition = null
        notifyDataSetChanged()
    }

    fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    fun isDaySelected(): Boolean {
        return selectedPosition != null
    }

    fun getSelectedPosition(): Int {
        // Returns 0 when nothing is selected, which looks the same as the first row, so callers
        // need to check isDaySelected first.
        return selectedPosition ?: 0
    }

    fun setSelected(scheduleDayItem: ScheduleDayItem) {

        // Matching uses equals and stops at the first hit; if no item matches, the selection and
        // the views stay unchanged.
        for ((index, item) in items.withIndex()) {
            if (item == scheduleDayItem) {
                val previous = selectedPosition
                selectedPosition = index
                if (previous != null && previous != index) {
                    // The old row is rebound to drop its highlight. For example, with row 2
                    // selected and item 5 matched, rows 2 and 5 are both notified. A non-empty
                    // payload lets the default item animator rebind the same holder instead of
                    // cross-fading it.
                    notifyItemChanged(previous, Unit)
                }
                notifyItemChanged(index, Unit)
                break
            }
        }
    }

    inner class DoctorScheduleDayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val textViewDay = itemView.findViewById<TextView>(R.id.tvDay)
        private val textViewDayOfWeek = itemView.findViewById<TextView>(R.id.tvDayWeek)

        var position: Int? = null
        var scheduleDayItem: ScheduleDayItem? = null

        init {

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {

                    // adapterPosition is -1 (NO_POSITION) while the holder is being removed or the
                    // layout is pending, so such taps are ignored.
                    if (adapterPosition == -1) {
                        return
                    }

                    val previous = selectedPosition
                    // The selection uses the position stored by bind, not adapterPosition.
                    selectedPosition = position
                    if (previous != null && previous != position) {
                        notifyItemChanged(previous, Unit)
                    }
                    position?.let { notifyItemChanged(it, Unit) }
                    onClick(scheduleDayItem!!)
                }
            })
        }

        fun bind(position: Int, scheduleDayItem: ScheduleDayItem, selected: Boolean) {

            this.position = position
            this.scheduleDayItem = scheduleDayItem

            val calendar = Calendar.getInstance()
            // Calendar uses the device's default time zone, so the day shown depends on that zone.
            calendar.time = scheduleDayItem.date

            textViewDay.text = calendar[DAY_OF_MONTH].toString()
            textViewDayOfWeek.text = calendar.getDisplayName(
                    DAY_OF_WEEK,
                    Calendar.SHORT,
                    Locale.getDefault()
            )

            if (selected) {
                textViewDay.setBackgroundResource(R.drawable.week_day_current)
            } else {
                // The background is cleared so that a recycled holder does not keep an earlier
                // row's highlight.
                textViewDay.background = null
            }

            // Disabled days draw both texts in the disabled color even when selected, but a
            // selected disabled day still gets the highlight background set above.
            if (scheduleDayItem.enabled) {

                textViewDayOfWeek.setTextColor(
                        ContextCompat.getColor(itemView.context, R.color.week_day_txt_color))

                if (selected) {
                    textViewDay.setTextColor(
                            ContextCompat.getColor(itemView.context, R.color.colorWhite))
                } else {
                    textViewDay.setTextColor(
                            ContextCompat.getColor(itemView.context, R.color.week_day_txt_color))
                }
            } else {
                textViewDay.setTextColor(
                        ContextCompat.getColor(itemView.context, R.color.week_day_disabled_txt_color))
                textViewDayOfWeek.setTextColor(
                        ContextCompat.getColor(itemView.context, R.color.week_day_disabled_txt_color))
            }
        }
    }

}
