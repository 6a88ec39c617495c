/*
 * Shows a list of clinics in a RecyclerView: setData replaces the whole backing list and redraws
 * every row, onCreateViewHolder inflates a clinic_item row and hands it the click callback, and
 * onBindViewHolder fills a holder from the list entry at its adapter position. Each holder
 * remembers the model it last showed, so a tap on its root view passes that model to the callback.
 * The row's picture is loaded with Glide when a photo URL exists; otherwise a fixed clinic
 * drawable is shown.
 */
package ru.zalmevia.mobile.patient.clinics

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Response.clinics.ClinicModel
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.VectorSupportHelper

class ClinicsAdapter(private val onClinicClick: (ClinicModel) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TAG = ClinicsAdapter::class.java.simpleName

    /**
     * Owned by the adapter and changed only through setData, which copies the given elements in
     * rather than keeping the caller's list.
     */
    private val data = mutableListOf<ClinicModel>()

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.clinic_item, viewGroup, false)
        return ClinicsAdapterItemViewHolder(view, onClinicClick)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ClinicsAdapterItemViewHolder) {
            // Indexes the list by the holder's own adapter position, not by the position argument.
            viewHolder.bind(data[viewHolder.adapterPosition])
        }
    }

    fun setData(clinics: List<ClinicModel>) {
        data.clear()
        data.addAll(clinics)
        // Every row is rebound because no per-item change information is computed; an empty list
        // leaves zero rows.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int{
        return data.size
    }

    inner class ClinicsAdapterItemViewHolder(itemView: View, onClinicClick: (ClinicModel) -> Unit) : RecyclerView.ViewHolder(itemView) {
        private val viewRoot: View = itemView.findViewById(R.id.viewRoot)
        private val clinicTitle: TextView = itemView.findViewById(R.id.clinicTitle)
        private val clinicAddress: TextView = itemView.findViewById(R.id.clinicAddress)
        private val clinicImage: ImageView = itemView.findViewById(R.id.clinicImage)
        /**
         * Set on each bind and null before the first one, which the click listener checks before
         * calling back.
         */
        var clinic: ClinicModel?= null

        init {
            viewRoot.setOnClickListener {
                // Taps are ignored while the holder is not tied to a position in the adapter, or
                // before any clinic has been bound.
                if (adapterPosition != RecyclerView.NO_POSITION && clinic != null) {
                    onClinicClick(clinic!!)
                }
            }
        }

        fun bind(model: ClinicModel) {
            clinic = model
            // Null, empty or whitespace-only URLs set the default drawable directly, with no Glide
            // request; other URLs show that same drawable as a placeholder, then center-crop the
            // loaded image with a cross-fade.
            if (model.photoUrl.isNullOrBlank()) {
                clinicImage.setImageDrawable(
                    ContextCompat.getDrawable(
                        itemView.context,
                        R.drawable.ic_clinic_doctor_list_clinic
                    )
                )
            } else {
                val placeHolderDrawable = VectorSupportHelper.getDrawable(
                    itemView.context,
                    R.drawable.ic_clinic_doctor_list_clinic
                )
                Glide.with(itemView.context)
                    .load(model.photoUrl)
                    .centerCrop()
                    .transition(DrawableTransitionOptions().crossFade())
                    .placeholder(placeHolderDrawable)
                    .into(clinicImage)
            }
            clinicTitle.text = model.title
            clinicAddress.text = model.address
        }
    }
}
