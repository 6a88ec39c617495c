/*
 * Shows a FAQ list in a RecyclerView, with one fixed header row at position 0 and one row per
 * FaqItem after it. setItems replaces the whole list and redraws every row. Each item row shows
 * its question and reports taps through the onFaqItemClick callback passed to the constructor.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.faq

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ru.zalmevia.mobile.patient.R

class FaqAdapter(
    context: Context,
    private val onFaqItemClick: (FaqItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val HEADER_POSITION = 0
        private const val HEADER_SIZE = 1

        private const val HEADER_VIEW_TYPE = 1
        private const val ITEM_VIEW_TYPE = 2
    }

    private val items = mutableListOf<FaqItem>()

    private val inflate = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            HEADER_VIEW_TYPE -> {
                val view = inflate.inflate(R.layout.item_faq_header, parent, false)
                FaqHeaderViewHolder(view)
            }
            ITEM_VIEW_TYPE -> {
                val view =  inflate.inflate(R.layout.item_faq, parent, false)
                FaqItemViewHolder(view, onFaqItemClick)
            }
            else -> error("unknown viewType=$viewType")
        }
    }

    /**
     * The header row has nothing to bind, so only item rows receive their FaqItem.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is FaqItemViewHolder) {
            viewHolder.bind(getItem(position))
        }
    }

    /**
     * The count is the header plus the items, so an empty list still gives a count of one and the
     * header stays visible.
     */
    override fun getItemCount() = HEADER_SIZE + items.size

    // Adapter positions are shifted by the header row
    private fun getItem(position: Int) = items[position - HEADER_SIZE]

    /**
     * Copies the given list into the adapter's own list, so later changes to the caller's list do
     * not show until setItems is called again.
     */
    fun setItems(items: List<FaqItem>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Only position 0 is the header; every other position is an item row, which matches the
     * one-row shift in getItem.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            HEADER_POSITION -> HEADER_VIEW_TYPE
            else -> ITEM_VIEW_TYPE
        }
    }
}
