/*
 * Shows five numbered rows, 0 to 4, as a single-choice list: a tap or setSelected stores one
 * position, and the full rebind that follows marks only that row selected, while the tapped row's
 * value goes to onClick.
 */
package ru.zalmevia.mobile.foodfessional.fooddiary

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.zalmevia.mobile.foodfessional.R

class HungryLevelsAdapter(private val onClick: (Int) -> Unit) :
    RecyclerView.Adapter<HungryLevelsAdapter.ViewHolder>() {
    /**
     * The position equals the value shown, so the row at position 2 displays and reports 2.
     */
    private val items = listOf(0, 1, 2, 3, 4)
    private var selectedItemPosition: Int? = null

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: Int) {
            itemView.findViewById<TextView>(R.id.hungryLevel).text = item.toString()
            // While no position is stored, rows keep whatever selected state their view already
            // has.
            selectedItemPosition?.let {
                itemView.isSelected = adapterPosition == it
            }

            itemView.setOnClickListener {
                selectedItemPosition = adapterPosition
                itemView.isSelected = !itemView.isSelected
                onClick.invoke(item)
                // Rebinding every row clears the mark on the previously chosen row.
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.hungry_level_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.apply {
            bind(items[position])
        }
    }

    override fun getItemCount(): Int = items.size

    fun setSelected(pos: Int) {
        selectedItemPosition = pos
        notifyDataSetChanged()
    }
}
