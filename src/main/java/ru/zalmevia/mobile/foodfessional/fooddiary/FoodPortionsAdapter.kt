/*
 * Shows Product portions in a RecyclerView, with each row giving the title and the serving size
 * with its unit. Tapping a row toggles its edit and delete controls. Edit hands the product and a
 * replace callback to onEditClick. Delete removes the row only from this adapter's list.
 */
package ru.zalmevia.mobile.foodfessional.fooddiary

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView

import ru.zalmevia.mobile.foodfessional.R
import ru.zalmevia.mobile.foodfessional.api.models.FoodDiaryUnitType
import ru.zalmevia.mobile.foodfessional.api.models.Product

/**
 * onEditClick gets the product and a callback; the caller invokes that callback with the edited
 * product to replace the row.
 */
class FoodPortionsAdapter(private val onEditClick: (Product, (Product) -> Unit) -> Unit) : RecyclerView.Adapter<FoodPortionsAdapter.ViewHolder>() {

    /**
     * Positions in this list match adapter positions; setItems replaces it, and add, edit and
     * delete change it in place.
     */
    private var items = mutableListOf<Product>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.food_portion_item, parent, false))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes made here also change
     * the caller's list.
     */
    fun setItems(items: MutableList<Product>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Appends at the end; notifyDataSetChanged rebinds every row instead of animating a single
     * insert.
     */
    fun addItem(it: Product) {
        items.add(it)
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: Product) {
            itemView.findViewById<TextView>(R.id.foodName).text =
                    item.title
            val foodSize = StringBuilder()
            foodSize.append(item.servingSize)
            foodSize.append(" ")
            foodSize.append(FoodDiaryUnitType.getStringRepresentation(item.unit, itemView.context))
            itemView.findViewById<TextView>(R.id.foodSize).text = foodSize

            // Switches the group between GONE and VISIBLE; any other state, such as INVISIBLE,
            // becomes GONE.
            itemView.setOnClickListener {
                if (itemView.findViewById<Group>(R.id.groupDeleteEdit).visibility == View.GONE) {
                    itemView.findViewById<Group>(R.id.groupDeleteEdit).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<Group>(R.id.groupDeleteEdit).visibility = View.GONE
                }
            }
            // adapterPosition is read when the callback runs, not at click time, so the edited
            // product replaces whatever row this holder shows at that moment.
            itemView.findViewById<TextView>(R.id.edit).setOnClickListener { view ->
                onEditClick(item) { it ->
                    items[adapterPosition] = it
                    notifyItemChanged(adapterPosition)
                }
            }
            itemView.findViewById<TextView>(R.id.delete).setOnClickListener {
                // Removes by equality, dropping the first Product equal to item, then reports this
                // holder's current position as removed.
                items.remove(item)
                notifyItemRemoved(adapterPosition)
            }
        }
    }
}
