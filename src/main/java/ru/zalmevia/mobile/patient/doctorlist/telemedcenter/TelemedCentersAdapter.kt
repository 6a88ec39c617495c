/*
 * Renders doctors as rows with a circular avatar, full name and clinic address, and reports row
 * taps through the callback passed in. setData replaces the whole list and redraws every row. Each
 * view holder remembers the doctor it last bound, so the click listener set once at creation can
 * pass that doctor back.
 */
package ru.zalmevia.mobile.patient.doctorlist.telemedcenter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSModels.Response.doctors.DoctorItem

class TelemedCentersAdapter(
    private val onCenterClick: (DoctorItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TAG = TelemedCentersAdapter::class.java.simpleName

    private var data: MutableList<DoctorItem> = mutableListOf()

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ClinicsAdapterItemViewHolder(
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.telemed_center_item, viewGroup, false),
            onCenterClick
        )
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ClinicsAdapterItemViewHolder) {
            // Only ClinicsAdapterItemViewHolder is ever created in onCreateViewHolder, so this
            // type check always passes.
            viewHolder.bind(data[viewHolder.adapterPosition])
        }
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list do not
     * show until setData runs again. An empty list clears all rows.
     */
    fun setData(items: List<DoctorItem>) {
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class ClinicsAdapterItemViewHolder(
        itemView: View,
        onClinicClick: (DoctorItem) -> Unit
    ) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Null until the first bind, so a tap before that does nothing.
         */
        var doctor: DoctorItem? = null
        private val viewRoot: View = itemView.findViewById(R.id.viewRoot)
        private val title: TextView = itemView.findViewById(R.id.telemedCenterTitle)
        private val address: TextView = itemView.findViewById(R.id.telemedCenterAddress)
        private val image: ImageView = itemView.findViewById(R.id.telemedCenterImage)

        init {

            viewRoot.setOnClickListener {
                // NO_POSITION means the holder is being removed or is not yet laid out, so the tap
                // is ignored.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    doctor?.let {
                        onClinicClick(it)
                    }
                }
            }
        }

        fun bind(model: DoctorItem) {
            this.doctor = model
            Glide.with(itemView.context)
                .load(model.avatarUrl)
                .circleCrop()
                .into(image)

            title.text = model.fullName
            address.text = model.clinicAddress
        }

    }
}
