/*
 * Shows a list of Specialization items in a RecyclerView. setItems replaces the whole list and
 * redraws it, onCreateViewHolder inflates item_specializations and hands each holder the click
 * callback, and onBindViewHolder passes the item at a position to the holder's bind.
 */
package ru.zalmevia.mobile.patient.specializations

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Response.specializations.Specialization

internal class SpecializationsAdapter(context: Context,
                                      private val onSpecializationClick: (Specialization) -> Unit)
    : RecyclerView.Adapter<SpecializationViewHolder>() {

    private val items: MutableList<Specialization> = ArrayList()

    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpecializationViewHolder {
        return SpecializationViewHolder(
            inflater.inflate(R.layout.item_specializations, parent, false),
            onSpecializationClick
        )
    }

    override fun onBindViewHolder(viewHolder: SpecializationViewHolder, position: Int) {
        viewHolder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list don't
     * reach the adapter. An empty list clears the screen.
     */
    fun setItems(items: List<Specialization>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }
}
