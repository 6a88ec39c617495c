/*
 * Shows saved payment cards in a RecyclerView, followed by a single footer row for choosing
 * another card. Positions below items.size hold cards, and the position equal to items.size is the
 * footer. The adapter keeps the selection as one nullable position, which its item holders both
 * read and write. A tap on a card changes that position, reports the result through onCardClick,
 * and redraws the old and new rows. setItems replaces the list and resets the selection, and
 * getSelectedCard reads it back.
 */
package ru.zalmevia.mobile.patient.payment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.cards.PaymentCard
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.VectorSupportTextView

class PaymentCardListAdapter(
        context: Context,
        private val onCardClick: (item: PaymentCard?) -> Unit,
        private val onCardDeleteClick: (item: PaymentCard) -> Unit,
        private val onOtherCardClick: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items = mutableListOf<PaymentCard>()
    /**
     * Index into items of the highlighted card, or null when no card is highlighted; it is written
     * by setItems and by card clicks.
     */
    private var selectedPosition: Int? = null
    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        ITEM_VIEW_TYPE -> {
            val view = inflater.inflate(R.layout.item_payment_method, parent, false)
            ItemViewHolder(view)
        }
        FOOTER_VIEW_TYPE -> {
            val view = inflater.inflate(R.layout.item_payment_method_other, parent, false)
            FooterViewHolder(view)
        }
        else -> throw IllegalArgumentException("unknown viewType=$viewType")
    }

    /**
     * Footer holders are left alone here because their only behaviour is the click listener set
     * once in their init block.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (viewHolder) {
            is ItemViewHolder -> {
                val item = items[position]
                viewHolder.bind(item, selectedPosition == position)
            }
        }
    }

    /**
     * The extra row is the footer, so three cards give a count of 4.
     */
    override fun getItemCount(): Int = items.size + FOOTER_SIZE

    /**
     * With three cards, positions 0 to 2 are cards and position 3 equals items.size, so it is the
     * footer.
     */
    override fun getItemViewType(position: Int): Int = if (items.size == position) FOOTER_VIEW_TYPE else ITEM_VIEW_TYPE

    fun setItems(items: List<PaymentCard>) {
        this.items.clear()
        this.items.addAll(items)
        // After each load the first card is highlighted without calling onCardClick; loading an
        // empty list leaves nothing selected.
        selectedPosition = if (items.isEmpty()) null else 0
        notifyDataSetChanged()
    }

    /**
     * getOrNull returns null instead of throwing if the stored position falls outside the current
     * list.
     */
    fun getSelectedCard(): PaymentCard? = selectedPosition?.let { items.getOrNull(it) }

    inner class ItemViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {
        private var item: PaymentCard? = null

        init {
            containerView.findViewById<CardView>(R.id.viewRoot).setOnClickListener {
                // A holder being removed, or one whose layout is still pending, reports
                // NO_POSITION, so the tap is ignored.
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                // item stays null until the first bind, so a tap before then does nothing.
                item?.also { item ->
                    val currentSelectedPosition = this@PaymentCardListAdapter.selectedPosition
                    val newSelectedPosition = adapterPosition

                    // Clicking the selected card again clears the selection
                    when {
                        currentSelectedPosition == null -> {
                            this@PaymentCardListAdapter.selectedPosition = newSelectedPosition
                            onCardClick(item)
                        }
                        currentSelectedPosition == newSelectedPosition -> {
                            this@PaymentCardListAdapter.selectedPosition = null
                            onCardClick(null)
                        }
                        else -> {
                            this@PaymentCardListAdapter.selectedPosition = newSelectedPosition
                            onCardClick(item)
                        }
                    }

                    // Both the previous and the tapped rows are rebound so only one row looks
                    // active. If card 0 is selected and card 2 is tapped, rows 0 and 2 are
                    // redrawn. Tapping card 2 again clears the selection and rebinds row 2 twice.
                    // The Unit payload requests a partial update, which still reaches the
                    // two-argument onBindViewHolder.
                    currentSelectedPosition?.also {
                        notifyItemChanged(it, Unit)
                    }
                    notifyItemChanged(adapterPosition, Unit)
                }
            }
            // The delete tap only reports the card and leaves items unchanged; the list changes
            // only when setItems is called again.
            containerView.findViewById<ImageView>(R.id.imageViewDelete).setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                item?.also { item ->
                    onCardDeleteClick(item)
                }
            }
        }

        /**
         * Every view property is set in both branches because holders are recycled, so a row last
         * drawn as active must be fully reset when it is shown as inactive.
         */
        fun bind(item: PaymentCard, active: Boolean) {
            this.item = item

            containerView.findViewById<VectorSupportTextView>(R.id.textViewCardName).text = item.paymentSystemWithName
            containerView.findViewById<TextView>(R.id.textViewExpireDate).text = item.expireDate

            if (active) {
                containerView.findViewById<CardView>(R.id.viewRoot).setCardBackgroundColor(getColor(R.color.main_blue_color))

                containerView.findViewById<VectorSupportTextView>(R.id.textViewCardName).setCompoundDrawable(
                        0, item.paymentSystemType.drawableActiveRes
                )
                containerView.findViewById<VectorSupportTextView>(R.id.textViewCardName).setTextColor(getColor(R.color.paymentMethodCardNumberActiveTextColor))
                containerView.findViewById<TextView>(R.id.textViewExpireDate).setTextColor(getColor(R.color.paymentMethodExpireDateActiveTextColor))
                containerView.findViewById<ImageView>(R.id.imageViewDelete).setImageResource(R.drawable.ic_payment_method_delete_active)
            } else {
                containerView.findViewById<CardView>(R.id.viewRoot).setCardBackgroundColor(getColor(R.color.colorWhite))

                containerView.findViewById<VectorSupportTextView>(R.id.textViewCardName).setCompoundDrawable(
                        0, item.paymentSystemType.drawableRes
                )
                containerView.findViewById<VectorSupportTextView>(R.id.textViewCardName).setTextColor(getColor(R.color.paymentMethodCardNumberTextColor))
                containerView.findViewById<TextView>(R.id.textViewExpireDate).setTextColor(getColor(R.color.paymentMethodExpireDateTextColor))
                containerView.findViewById<ImageView>(R.id.imageViewDelete).setImageResource(R.drawable.ic_payment_method_delete)
            }
        }

        /**
         * Resolves the color resource through the row view's own context.
         */
        private fun getColor(@ColorRes colorRes: Int): Int = itemView.context.let { context ->
            ContextCompat.getColor(context, colorRes)
        }
    }

    inner class FooterViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {
        init {
            // The footer has no bound data, so a tap only forwards to onOtherCardClick once the
            // holder has a position.
            containerView.findViewById<CardView>(R.id.viewRoot).setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                onOtherCardClick()
            }
        }
    }

    companion object {
        private const val FOOTER_SIZE = 1

        /**
         * These values only need to differ from each other; onCreateViewHolder throws
         * IllegalArgumentException for any other type.
         */
        private const val ITEM_VIEW_TYPE = 1
        private const val FOOTER_VIEW_TYPE = 2

    }
}
