/*
 * Holds a row whose root view runs the given callback when tapped, ignoring taps while the holder
 * has no adapter position.
 */
package ru.zalmevia.mobile.patient.citylist

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import ru.zalmevia.mobile.patient.R

class CityListHeaderViewHolder(itemView: View, onClick: () -> Unit) : RecyclerView.ViewHolder(itemView) {

    private val viewRoot: View = itemView.findViewById(R.id.viewRoot)

    init {
        viewRoot.setOnClickListener {
            if (adapterPosition != RecyclerView.NO_POSITION) {
                onClick()
            }
        }
    }
}
