/*
 * Shows one promotion banner in a bottom sheet. newInstance packs a banner item's image, type and
 * text into the fragment arguments, and onViewCreated reads them back after the layout is inflated
 * and the views are bound. The image is loaded with Glide, and the progress bar is hidden whether
 * the load succeeds or fails. The type picks the action button's label and click behaviour, and
 * both actions close the sheet when they finish.
 */
package ru.zalmevia.mobile.patient.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlin.jvm.JvmStatic

import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Response.promotionbanners.PromotionBannerItem
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.IntentHelper

class PromotionBannerBottomSheetDialog : BottomSheetDialogFragment() {

    /**
     * Assigned in bindViews; reading any of these three before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var imageViewDiscount: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var textViewDiscountAction: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.dialog_main_promotion_banner, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the image request or click handlers below, since they all use the
        // lateinit views.
        bindViews(view)

        // Arguments are null only when the fragment was built without newInstance. In that case no
        // image is loaded and no action is set, because type is also null.
        val imageUrl = arguments?.getString(ARG_IMAGE_URL)
        val type = arguments?.getInt(ARG_TYPE)
        val value = arguments?.getString(ARG_VALUE)

        // A null URL and a zero-length URL are treated the same way: the image is cleared and no
        // request is started.
        if (TextUtils.isEmpty(imageUrl)) {
            imageViewDiscount.setImageDrawable(null)
        } else {
            // requireContext does not throw here, because onViewCreated runs while the fragment is
            // attached.
            Glide.with(requireContext())
                .load(imageUrl)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false keeps Glide's normal failure handling for the target, so
                        // only the spinner changes here.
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
                        // Returning false lets Glide put the drawable into imageViewDiscount
                        // itself.
                        progressBar.visibility = View.GONE
                        return false
                    }
                })
                .into(imageViewDiscount)
        }

        // Type 1 copies a promo code, type 2 opens a subscription link
        if (type != null) {
            // Any other value keeps the layout's default button text and adds no click listener.
            // For example, a missing ARG_TYPE makes getInt return 0, which matches neither branch.
            if (type == 1) {
                textViewDiscountAction.setText(R.string.discount_dialog_action_promo_code)

                textViewDiscountAction.setOnClickListener { v: View? ->

                    val clipboard =
                        requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The first argument is only the clipboard entry's label. The text actually
                    // copied is the banner's text field.
                    val clip = ClipData.newPlainText("Promo code", value)
                    clipboard.setPrimaryClip(clip)

                    Toast.makeText(
                        requireActivity(), R.string.discount_dialog_promo_code_copied,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    // The sheet is dismissed only after the copy and the toast, because both use
                    // requireActivity while the fragment is still attached.
                    dismiss()
                }
            } else if (type == 2) {
                textViewDiscountAction.setText(R.string.discount_dialog_action_subscription)

                // Here the same text argument is treated as a URL and passed to
                // IntentHelper.openUrl.
                textViewDiscountAction.setOnClickListener { v: View? ->
                    IntentHelper.openUrl(
                        requireActivity(), value
                    )
                    dismiss()
                }
            }
        }
    }

    private fun bindViews(view: View) {
        imageViewDiscount = view.findViewById(R.id.imageViewDiscount)
        progressBar = view.findViewById(R.id.progressBar)
        textViewDiscountAction = view.findViewById(R.id.textViewDiscountAction)
    }

    companion object {
        val TAG: String = PromotionBannerBottomSheetDialog::class.java.simpleName

        private const val ARG_IMAGE_URL = "ARG_IMAGE_URL"
        private const val ARG_TYPE = "ARG_TYPE"
        private const val ARG_VALUE = "ARG_VALUE"

        /**
         * Lets Java callers call newInstance on the class itself, without going through Companion.
         */
        @JvmStatic
        fun newInstance(promotionBannerItem: PromotionBannerItem): PromotionBannerBottomSheetDialog {
            // Keeping the data in arguments rather than in fields means it is still there when the
            // system recreates the fragment through its no-argument constructor.
            val args = Bundle().apply {
                putString(ARG_IMAGE_URL, promotionBannerItem.image)
                putInt(ARG_TYPE, promotionBannerItem.type)
                putString(ARG_VALUE, promotionBannerItem.text)
            }
            return PromotionBannerBottomSheetDialog().apply {
                arguments = args
            }
        }
    }
}
