/*
 * Holds the static header row of the FAQ list and binds no data.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.faq

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class FaqHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
