/*
 * Lists promotion banners in a RecyclerView. Each cell shows the banner's logo through Glide and
 * reports taps through the onClick callback passed to the constructor. setItems replaces the whole
 * list and redraws every cell. onBindViewHolder gives each holder the item at its position, and
 * the holder keeps that item so its one click listener always reports the banner it currently
 * shows.
 */
package ru.zalmevia.mobile.patient.main

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import kotlin.math.roundToInt

import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Response.promotionbanners.PromotionBannerItem

class PromotionBannersAdapter(
    context: Context,
    private val onClick: (PromotionBannerItem) -> Unit
) : RecyclerView.Adapter<PromotionBannersAdapter.PromotionBannerViewHolder>() {

    /**
     * The adapter owns this list. setItems copies the caller's elements into it, so later changes
     * to the caller's list are not seen until setItems is called again.
     */
    private val items = mutableListOf<PromotionBannerItem>()
    /**
     * Created once from the constructor's context and reused for every cell.
     */
    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PromotionBannerViewHolder {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        val itemView = inflater.inflate(R.layout.item_main_promotion_banner, parent, false)
        return PromotionBannerViewHolder(itemView)
    }

    override fun onBindViewHolder(viewHolder: PromotionBannerViewHolder, position: Int) {
        viewHolder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    // Sizes the item so that about 2.3 items fit across the parent
    private fun resize(parent: ViewGroup, itemView: View) {
        val parentViewWidth = parent.measuredWidth

        var lp = itemView.layoutParams as RecyclerView.LayoutParams
        // Half of each margin is subtracted. Example: with a 1000 px parent and 16 px margins on
        // both sides, 1000 / 2.3 ≈ 434.78, minus (8 + 8), gives 418.78, which rounds to 419 px.
        lp.width = (parentViewWidth / 2.3f - (lp.marginStart / 2f + lp.marginEnd / 2f)).roundToInt()
        itemView.layoutParams = lp
        // The new width takes effect only on the next layout pass, which requestLayout schedules.
        itemView.requestLayout()
        itemView.invalidate()
    }

    fun setItems(items: List<PromotionBannerItem>) {
        this.items.clear()
        this.items.addAll(items)
        // No per-item difference is computed, so every visible cell is rebound.
        notifyDataSetChanged()
    }

    /**
     * Declared inner so the holder can reach the adapter's onClick.
     */
    inner class PromotionBannerViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        private val root: FrameLayout = itemView.findViewById(R.id.root)
        private val imageView: ImageView = itemView.findViewById(R.id.imageView)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)

        var promotionBannerItem: PromotionBannerItem? = null

        init {
            // Set once per holder. It reads promotionBannerItem at the moment of the tap, so a
            // recycled holder reports the item it shows now, not the first item it was bound to.
            root.setOnClickListener {
                val position = adapterPosition
                // NO_POSITION means the holder is being removed or its position is not yet known,
                // so the tap is dropped.
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener

                promotionBannerItem?.let { onClick(it) }
            }
        }

        fun bind(promotionBannerItem: PromotionBannerItem) {
            this.promotionBannerItem = promotionBannerItem

            if (TextUtils.isEmpty(promotionBannerItem.logo)) {
                // Cancels any earlier request on this recycled view, so an older logo cannot land
                // in the view after it has been cleared.
                Glide.with(itemView.context).clear(imageView)
                imageView.setImageDrawable(null)
            } else {
                Glide.with(itemView.context)
                    .load(promotionBannerItem.logo)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning false keeps Glide's normal failure handling, so only the
                            // spinner changes here.
                            progressBar.visibility = View.GONE
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning false lets Glide set the loaded logo into imageView
                            // itself.
                            progressBar.visibility = View.GONE
                            return false
                        }
                    })
                    .into(imageView)
            }
        }
    }
}
