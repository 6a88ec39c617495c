/*
 * Lists rating aspects as checkboxes and tracks which ones are checked by adapter position. Each
 * holder's checkbox listener writes into selectedItemsMap, and bind reads the map back so recycled
 * views show the right state. setItems resets the list and the selection together, so positions in
 * the map always refer to the current list.
 */
package ru.zalmevia.mobile.patient.ui.consultationrating

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.checkbox.MaterialCheckBox
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_consultation_rating_property.view.*
import ru.zalmevia.mobile.patient.R

class ConsultationRatingPropertyAdapter(context: Context) :
    RecyclerView.Adapter<ConsultationRatingPropertyAdapter.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    private val items = mutableListOf<ConsultationRatingPropertyItem>()

    // Checked items keyed by adapter position
    internal val selectedItemsMap = mutableMapOf<Int, ConsultationRatingPropertyItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            inflater.inflate(
                R.layout.item_consultation_rating_property,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Check state comes from the map, not from the recycled view, so a reused holder shows the
        // state of its new position.
        holder.bind(items[position], selectedItemsMap.containsKey(position))
    }

    override fun getItemCount() = items.size

    fun setItems(items: List<ConsultationRatingPropertyItem>) {
        this.items.clear()
        this.items.addAll(items)
        selectedItemsMap.clear()
        notifyDataSetChanged()
    }

    /**
     * The map is a LinkedHashMap, so items come back in the order they were checked, not in list
     * order.
     */
    fun getSelectedItems() = selectedItemsMap.values.toList()

    inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {
        var item: ConsultationRatingPropertyItem? = null

        init {
            (containerView.checkBox as MaterialCheckBox).setOnCheckedChangeListener { _, checked ->
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnCheckedChangeListener
                item?.let {
                    if (checked) {
                        // Keyed by position, so checking the same row again replaces its entry
                        // instead of duplicating it.
                        selectedItemsMap.put(adapterPosition, it)
                    } else {
                        selectedItemsMap.remove(adapterPosition)
                    }
                }
            }
        }

        fun bind(item: ConsultationRatingPropertyItem, selected: Boolean) {
            // This is set before isChecked below, because changing isChecked can fire the
            // listener, which must record this item under its position.
            this.item = item
            containerView.checkBox.setText(item.titleRes)
            containerView.checkBox.isChecked = selected
        }
    }
}
