/*
 * Renders CityModel rows through CityListItemViewHolder, passing each row its city plus whether it
 * is first or last in the list; setItems replaces the whole content and redraws every row.
 */
package ru.zalmevia.mobile.patient.citylist

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Response.cities.CityModel

class CityListAdapter(
        context: Context,
        private val onCityClick: (CityModel) -> Unit,
        private val onFavoriteClick: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter's own copy of the cities; setItems refills it, so the caller's list object is
     * not kept.
     */
    private val items: ArrayList<CityModel> = ArrayList()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // getItemViewType returns only ITEM_VIEW_TYPE, so any other type reaching here is rejected
        // with IllegalArgumentException.
        return when (viewType) {
            ITEM_VIEW_TYPE -> {
                val view = inflater.inflate(R.layout.item_city_list, parent, false)
                CityListItemViewHolder(view, onCityClick)
            }
            else -> throw IllegalArgumentException("unknown viewType=$viewType")
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is CityListItemViewHolder) {
            viewHolder.bind(getItem(position), isFirstItem(position), isLastItem(position))
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = ITEM_VIEW_TYPE

    private fun getItem(position: Int): CityModel = items[position]

    private fun isFirstItem(position: Int): Boolean = position == 0

    /**
     * With three items position 2 is last; with a single item position 0 is both first and last.
     */
    private fun isLastItem(position: Int): Boolean = items.size - 1 == position

    fun setItems(items: List<CityModel>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    companion object {
        private const val HEADER_POSITION = 0

        private const val HEADER_SIZE = 1

        private const val HEADER_VIEW_TYPE = 11

        private const val ITEM_VIEW_TYPE = 12
    }
}
