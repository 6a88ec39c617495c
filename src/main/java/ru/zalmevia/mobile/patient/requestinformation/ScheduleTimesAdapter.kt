/*
 * Lists schedule time slots as formatted times and keeps one selected slot tracked by its
 * position, in the same way as the day list. A row click stores the new position, passes the
 * holder's current item to onClick, then rebinds the previous and new rows so only one shows the
 * selected background. setItems drops the selection. setSelectedDate picks a slot by exact Date
 * match and does not call onClick.
 */
package ru.zalmevia.mobile.patient.requestinformation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.util.Calendar
import java.util.Date

import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.doctorlist.ScheduleTimeItem
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils

class ScheduleTimesAdapter (context: Context, val onClick: (ScheduleTimeItem?) -> Unit) : androidx.recyclerview.widget.RecyclerView.Adapter<ScheduleTimesAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

        private val textViewTime: TextView = itemView.findViewById(R.id.tvTime)

        var item: ScheduleTimeItem? = null

        init {
            itemView.setOnClickListener {

                // Clicks on rows without an adapter position, such as a row being removed, are
                // ignored.
                if (adapterPosition == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return@setOnClickListener

                // The previous selection is captured before it is overwritten so that its row can
                // be redrawn as unselected.
                val prev = selectedPosition
                if (selectedPosition == null) {
                    selectedPosition = adapterPosition
                    // item is the slot last bound to this holder, so onClick receives whatever is
                    // currently shown in the row.
                    onClick(item)
                } else {
                    selectedPosition = adapterPosition
                    onClick(item)
                }

                prev?.let { notifyItemChanged(it, Unit) }
                notifyItemChanged(adapterPosition, Unit)
            }
        }

        /**
         * Each branch sets both the background and the text colour, so a recycled holder never
         * keeps the selected look of an earlier row.
         */
        fun bind(item: ScheduleTimeItem, selected: Boolean) {

            this.item = item
            val cal = Calendar.getInstance()
            cal.time = item.date
            textViewTime.text = PSDateUtils.calendarToTimeString(cal)

            if (selected) {
                textViewTime.setBackgroundResource(R.drawable.time_busy)
            } else {
                textViewTime.setBackgroundResource(R.drawable.time_unselected)
            }

            if (selected) {
                textViewTime.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorWhite))
            } else {
                textViewTime.setTextColor(ContextCompat.getColor(itemView.context, R.color.time_txt_color))
            }
        }
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val items: MutableList<ScheduleTimeItem> = mutableListOf()
    /**
     * Index of the selected slot, or null. It is written by clicks and by setSelectedDate, and
     * reset by setItems.
     */
    internal var selectedPosition: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleTimesAdapter.ViewHolder {
        val view = inflater.inflate(R.layout.time_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ScheduleTimesAdapter.ViewHolder, position: Int) {

        val selected = selectedPosition != null && selectedPosition == position

        holder.bind(items[position], selected)

    }

    override fun getItemCount(): Int = this.items.size

    fun setItems(items: List<ScheduleTimeItem>) {
        this.items.clear()
        this.items.addAll(items)
        this.selectedPosition = null
        this.notifyDataSetChanged()
    }

    fun getSelectedTime(): ScheduleTimeItem? {

        // Returns null when no slot is selected.
        return selectedPosition?.let { items[it] } ?: null

    }

    fun setSelectedDate(selectedTime: Date) {
        // Date equality compares milliseconds, so a slot must match exactly. If nothing matches,
        // the selection stays as it was. The whole list is refreshed because the previously
        // selected row is not tracked here.
        this.items.find{ it.date == selectedTime}?.let {
            this.selectedPosition = items.indexOf(it)
            this.notifyDataSetChanged()
        }
    }
}
