/*
 * Binds one FAQ row to its question text and forwards taps on the row to the callback, along with
 * the FaqItem last bound to it.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.faq

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.zalmevia.mobile.patient.R

class FaqItemViewHolder(
    itemView: View,
    private val onFaqItemClick: (FaqItem) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    private val viewFaqItemRoot: View = itemView.findViewById(R.id.viewFaqItemRoot)
    private val textViewFaqItemTitle: TextView = itemView.findViewById(R.id.textViewFaqItemTitle)

    /**
     * Holds the most recent item from bind, because a recycled holder shows different items over
     * time.
     */
    private var faqItem: FaqItem? = null

    init {
        viewFaqItemRoot.setOnClickListener {
            // Taps are dropped while the holder has no adapter position, or before the first bind.
            adapterPosition
                .takeIf { it != RecyclerView.NO_POSITION && null != faqItem }
                ?.let { onFaqItemClick(faqItem ?: throw NullPointerException()) }
        }
    }

    fun bind(faqItem: FaqItem) {
        this.faqItem = faqItem
        textViewFaqItemTitle.text = faqItem.question
    }
}
