/*
 * Renders schedule days as rows showing the day of the month and the short weekday name, and keeps
 * one selected row tracked by its position. A row click moves the selection, rebinds the old and
 * new rows, then passes the clicked item to onClick. setSelectedDate selects a row from code
 * without calling onClick. Because setItems clears the selection, items must be set before a date
 * is selected. Disabled days are drawn in the disabled colour, but their rows still take clicks.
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
import java.util.Locale

import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.doctorlist.ScheduleDayItem
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils

class ScheduleDaysAdapter (context: Context, val onClick: (ScheduleDayItem) -> Unit)
    : androidx.recyclerview.widget.RecyclerView.Adapter<ScheduleDaysAdapter.ViewHolder>()
{

    inner class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

        private val textViewDay: TextView = itemView.findViewById(R.id.tvDay)
        private val textViewDayOfWeek: TextView = itemView.findViewById(R.id.tvDayWeek)
        var item: ScheduleDayItem? = null

        init {
            itemView.setOnClickListener {

                // A holder whose row is being removed or is not yet laid out reports NO_POSITION,
                // and acting on it would store -1 as the selection.
                if (adapterPosition == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return@setOnClickListener

                val prev = selectedPosition
                selectedPosition = adapterPosition

                // Both rows are rebound so the old one loses its highlight. For example, moving
                // from row 1 to row 3 rebinds only rows 1 and 3. The non-null payload marks each
                // as a partial change.
                prev?.let { notifyItemChanged(it, Unit) }
                notifyItemChanged(adapterPosition, Unit)

                item?.let { onClick(it) }
            }
        }

        /**
         * Runs on every rebind of a recycled holder, so each branch resets the background and both
         * text colours to avoid keeping styling from an earlier row.
         */
        fun bind(item: ScheduleDayItem, selected: Boolean) {
            this.item = item
            val cal = Calendar.getInstance()
            cal.time = item.date
            textViewDay.text = cal.get(Calendar.DAY_OF_MONTH).toString()
            textViewDayOfWeek.text = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault())

            if (selected) {
                textViewDay.setBackgroundResource(R.drawable.week_day_current)
            } else {
                textViewDay.background = null
            }

            // A disabled day uses the disabled colour for both texts even when selected, so only
            // the background shows that it is selected.
            if (item.enabled) {
                textViewDayOfWeek.setTextColor(ContextCompat.getColor(itemView.context, R.color.week_day_txt_color))
                if (selected) {
                    textViewDay.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorWhite))
                }
                else {
                    textViewDay.setTextColor(ContextCompat.getColor(itemView.context, R.color.week_day_txt_color))
                }
            } else {
                textViewDay.setTextColor(ContextCompat.getColor(itemView.context, R.color.week_day_disabled_txt_color))
                textViewDayOfWeek.setTextColor(ContextCompat.getColor(itemView.context, R.color.week_day_disabled_txt_color))
            }

        }
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val items: MutableList<ScheduleDayItem> = mutableListOf()
    /**
     * Index into items of the highlighted row, or null when no row is selected. It is written by
     * holder clicks, by setSelectedDate and by setItems.
     */
    internal var selectedPosition: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleDaysAdapter.ViewHolder {
        val view = inflater.inflate(R.layout.week_day_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ScheduleDaysAdapter.ViewHolder, position: Int) {

        val selected = selectedPosition != null && selectedPosition == position

        holder.bind(items[position], selected)

    }

    override fun getItemCount(): Int = this.items.size

    fun setItems(items: List<ScheduleDayItem>) {
        this.items.clear()
        this.items.addAll(items)
        this.selectedPosition = null
        this.notifyDataSetChanged()
    }

    fun setSelectedDate(selectedDate: Date) {
        // If no item matches, the current selection is left unchanged.
        val foundItem = items.find { PSDateUtils.areDatesEqual(it.date, selectedDate) }

        foundItem?.let {
            this.selectedPosition = items.indexOf(it)
            this.notifyDataSetChanged()
        }

    }

    fun getSelectedDate(): ScheduleDayItem? {
        // Returns null when nothing is selected.
        return selectedPosition?.let { items[it] } ?: null
    }
}
