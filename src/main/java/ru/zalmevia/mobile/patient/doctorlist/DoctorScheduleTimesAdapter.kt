/*
 * Shows schedule time slots as a single-choice list: tapping a slot selects it, tapping it again
 * clears the choice, and tapping another slot moves the choice there. The adapter holds the items
 * and the selected index. Each view holder remembers the position and item it was last bound to,
 * so its click listener can update the shared index, redraw the old and new rows, and pass the
 * chosen item or null to onClick. setItems clears the choice. setSelected picks a slot by equality
 * without calling onClick.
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
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils

/**
 * Адаптер для таймслотов расписания
 * @param context контекст
 * @param onClick коллбэк при выборе таймслота
 */
class DoctorScheduleTimesAdapter(
    context: Context,
    private val onClick: ((ScheduleTimeItem?) -> Unit)
) : RecyclerView.Adapter<DoctorScheduleTimesAdapter.DoctorScheduleTimeViewHolder>() {

    /**
     * Данные для таймслотов
     */
    private val items = mutableListOf<ScheduleTimeItem>()

    /**
     * Инфлейтер
     */
    private val inflater = LayoutInflater.from(context)

    /**
     * Индекс выбранного таймслота
     */
    private var selectedPosition: Int? = null

    /**
     * ViewHolder для таймслота
     */
    inner class DoctorScheduleTimeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Position from the last bind. The click handler compares this with selectedPosition and
         * does not read adapterPosition for it.
         */
        private var position: Int? = null
        private var scheduleTimeItem: ScheduleTimeItem? = null
        private val textViewTime: TextView = itemView.findViewById(R.id.tvTime)

        init {
            itemView.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    // Нажатие на элемент без действительной позиции игнорируется
                    return@setOnClickListener
                }
                // Выбор/снятие таймслота, вызов колбэка
                val _selectedPosition = selectedPosition
                // No slot chosen yet, so this row becomes the selection: for example, null
                // followed by a tap on row 3 gives selectedPosition 3 and one redraw.
                if (_selectedPosition == null) {
                    selectedPosition = position
                    position?.let { notifyItemChanged(it) }
                    onClick(scheduleTimeItem)
                } else {
                    // Tapping the selected row again clears the choice, redraws only that row and
                    // reports null.
                    if (_selectedPosition == position) {
                        selectedPosition = null
                        notifyItemChanged(_selectedPosition)
                        onClick(null)
                    } else {
                        // A different row was chosen: the old row is redrawn to drop its highlight
                        // and this row to gain it, so a move from 1 to 4 refreshes rows 1 and 4.
                        selectedPosition = position
                        notifyItemChanged(_selectedPosition)
                        position?.let { notifyItemChanged(it) }
                        onClick(scheduleTimeItem)
                    }
                }
            }
        }

        /**
         * Устанавливает значения во вью и стилизует в случае необходимости
         */
        fun bind(
            position: Int,
            scheduleTimeItem: ScheduleTimeItem,
            selected: Boolean
        ) {
            this.position = position
            this.scheduleTimeItem = scheduleTimeItem
            // The slot date is put into a Calendar from Calendar.getInstance, because PSDateUtils
            // formats the time from a Calendar.
            val calendar = Calendar.getInstance().also {
                it.time = scheduleTimeItem.date
            }
            textViewTime.text = PSDateUtils.calendarToTimeString(calendar)

            // Selected slots get the time_busy background and white text, and the others get
            // time_unselected and time_txt_color.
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

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): DoctorScheduleTimeViewHolder {
        val view = inflater.inflate(R.layout.time_item, parent, false)
        return DoctorScheduleTimeViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: DoctorScheduleTimeViewHolder, position: Int) {
        val _selectedPosition = selectedPosition
        // A row is drawn as selected only when its index equals the stored index, so every row is
        // plain when the index is null.
        val selected = _selectedPosition != null && _selectedPosition == position
        return viewHolder.bind(
            position = position,
            scheduleTimeItem = items[position],
            selected = selected
        )
    }

    override fun getItemCount() = items.size

    /**
     * Сохраняет данные, очищает выбранный таймслот, обновляет вью
     */
    fun setItems(items: List<ScheduleTimeItem>) {
        this.items.clear()
        this.items.addAll(items)
        // The old index is dropped because it could point to a different slot or past the end of
        // the new list.
        selectedPosition = null
        notifyDataSetChanged()
    }

    /**
     * Выбранный слот или null
     */
    val selectedTime:ScheduleTimeItem?
        get() = selectedPosition?.let {
            // The index stays inside items because items changes only in setItems, which clears
            // the index.
            items[it]
        }


    /**
     * Программно выбирает нужный слот
     */
    fun setSelected(scheduleTimeItem: ScheduleTimeItem){
        // Finds the first slot equal to the given one, comparing by date through data class
        // equality. If no slot matches, the selection stays as it was. The previous row and the
        // new row are redrawn with a Unit payload, and onClick is not called.
        items.forEachIndexed { index, item ->
            if (item == scheduleTimeItem){
                selectedPosition?.let { notifyItemChanged(it, Unit) }
                selectedPosition = index
                notifyItemChanged(index, Unit)
                return
            }
        }
    }
}
