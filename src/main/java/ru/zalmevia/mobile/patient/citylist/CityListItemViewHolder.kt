/*
 * Shows one city row in a RecyclerView list and passes taps back to the code that created it. The
 * holder keeps the last bound city, and its click listener reads that city. Each call to bind sets
 * the row's text, and it picks a background shape and divider based on where the row sits in the
 * list.
 */
package ru.zalmevia.mobile.patient.citylist

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Response.cities.CityModel

class CityListItemViewHolder(
    itemView: View,
    private val onCityClick: (city: CityModel) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Stays null until the first bind, so a tap before then does nothing.
     */
    private var cityItem: CityModel? = null

    private val viewRoot: View = itemView.findViewById(R.id.viewRoot)
    private val textViewTitle: TextView = itemView.findViewById(R.id.textViewTitle)
    private val viewDivider: View = itemView.findViewById(R.id.viewDivider)

    init {
        viewRoot.setOnClickListener {
            // Ignores taps while the holder is not tied to an adapter row, for example during a
            // removal animation.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                cityItem?.let { city ->
                    onCityClick(city)
                }
            }
        }
    }

    fun bind(cityItem: CityModel, isFirstItem: Boolean, isLastItem: Boolean) {
        this.cityItem = cityItem

        textViewTitle.text = cityItem.name

        // The checks run in this order, so a one-row list (first and last both true) gets the
        // single background and no divider rather than the first-row style.
        if (isFirstItem && isLastItem) { // single item
            viewRoot.setBackgroundResource(R.drawable.bg_city_list_item_single)
            viewDivider.visibility = View.GONE
        } else if (isFirstItem) { // first item
            viewRoot.setBackgroundResource(R.drawable.bg_city_list_item_first)
            viewDivider.visibility = View.VISIBLE
        } else if (isLastItem) { // last item
            viewRoot.setBackgroundResource(R.drawable.bg_city_list_item_last)
            // The last row hides its divider so no line is drawn below the bottom of the group.
            viewDivider.visibility = View.GONE
        } else { // middle items
            viewRoot.setBackgroundResource(R.drawable.bg_city_list_item)
            viewDivider.visibility = View.VISIBLE
        }
    }
}
