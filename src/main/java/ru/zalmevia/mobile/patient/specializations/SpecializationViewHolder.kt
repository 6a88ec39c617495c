/*
 * Shows one Specialization as a list row and passes taps to the onClick callback. The row's views
 * are found once, when the holder is built. bind stores the item, sets the title, shows or hides
 * the children and adults icons, and sets the type image. The click listener set up in init reads
 * the stored item, so a tap does nothing until bind has run.
 */
package ru.zalmevia.mobile.patient.specializations

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Response.specializations.Specialization

class SpecializationViewHolder(itemView: View,
                               private val onClick: (Specialization) -> Unit) :
    RecyclerView.ViewHolder(itemView) {

    /**
     * Stays null until the first bind; while it is null, the click handler skips the callback.
     */
    private var specialization: Specialization? = null

    private val viewRoot = itemView.findViewById<View>(R.id.viewRoot)
    private val imageViewSpecializationType = itemView.findViewById<ImageView>(R.id.imageViewSpecializationType)
    private val textViewSpecializationTitle = itemView.findViewById<TextView>(R.id.textViewSpecializationTitle)
    private val imageViewSpecializationDoctorForChildren = itemView.findViewById<ImageView>(R.id.imageViewSpecializationDoctorForChildren)
    private val imageViewSpecializationDoctorForAdults = itemView.findViewById<ImageView>(R.id.imageViewSpecializationDoctorForAdults)

    init {
        viewRoot.setOnClickListener {
            // Ignores taps while the holder has no adapter position.
            if (adapterPosition != RecyclerView.NO_POSITION)
                specialization?.let(onClick)
        }
    }

    fun bind(specialization: Specialization) {
        this.specialization = specialization
        textViewSpecializationTitle.text = specialization.title
        imageViewSpecializationDoctorForChildren.visibility = getVisibility(specialization.hasDoctorsForChildren())
        imageViewSpecializationDoctorForAdults.visibility = getVisibility(specialization.hasDoctorsForAdults())

        // A null, empty or whitespace-only URL shows the bundled default icon instead of starting
        // a network load.
        if (specialization.imageUrl.isNullOrBlank()) {
            imageViewSpecializationType.setImageResource(R.drawable.ic_specialization_type_default)
        } else {
            Glide.with(itemView.context)
                .load(specialization.imageUrl)
                .centerCrop()
                .transition(DrawableTransitionOptions().crossFade())
                .into(imageViewSpecializationType)
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden icon takes up no layout space.
     */
    private fun getVisibility(value: Boolean): Int = if (value) View.VISIBLE else View.GONE
}
