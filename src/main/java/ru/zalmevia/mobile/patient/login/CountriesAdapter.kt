/*
 * Shows CountryModel rows and filters them by name. mData keeps the full list and mDataFiltered
 * the rows on screen. setData sets both, search rebuilds mDataFiltered from mData, and reset
 * points it back at mData; each of them calls notifyDataSetChanged. A bound row shows the name,
 * the code and a flag drawable found by the country's iso, and a tap is sent to the listener set
 * through setOnCountryClickListener.
 */
package ru.zalmevia.mobile.patient.login

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ru.zalmevia.mobile.patient.R

class CountriesAdapter:RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val TAG = CountriesAdapter::class.java.simpleName
    /**
     * Full list from setData; filtering never changes it.
     */
    private var mData : List<CountryModel> = ArrayList()
    /**
     * Read by getItemCount and binding. It is either the same list as mData or a new list built by
     * search.
     */
    private var mDataFiltered : List<CountryModel> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        val itemView = LayoutInflater
            .from(parent.context)
            .inflate(
                R.layout.country_item,
                parent,
                false
            )
        return CountriesAdapterItemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CountriesAdapterItemViewHolder) {
            // Positions index the filtered list, not the full one.
            holder.bind(mDataFiltered[holder.adapterPosition])
        }
    }

    fun setData(countries: List<CountryModel>) {
        this.mData = countries
        this.mDataFiltered = countries
        notifyDataSetChanged()
    }

    /**
     * Case-insensitive substring match on the name only; code and iso are ignored. An empty query
     * keeps every item, because any string contains "".
     */
    fun search(searchQuery: String) {
        val result = ArrayList<CountryModel>()
        mData.forEach {
            val item = it
            if (item.name.toLowerCase().contains(searchQuery.toLowerCase())) {
                result.add(it)
            }
        }
        this.mDataFiltered = result
        notifyDataSetChanged()
    }

    fun reset() {
        this.mDataFiltered = mData
        notifyDataSetChanged()
    }

    override fun getItemCount() = mDataFiltered.size

    fun setOnCountryClickListener(onCountryClickListener: OnCountryClickListener) {
        mOnCountryClickListener = onCountryClickListener
    }

    private inner class CountriesAdapterItemViewHolder(itemView: View
    ): RecyclerView.ViewHolder(itemView) {
        private val mName = itemView.findViewById<TextView>(R.id.country_name)
        private val mCode = itemView.findViewById<TextView>(R.id.country_code)
        private val mFlagImage = itemView.findViewById<ImageView>(R.id.flag_img)

        /**
         * The flag is the drawable named by the lowercased iso, so "RU" looks up "ru". If it is
         * missing, getIdentifier gives 0 and getDrawable throws; the catch then hides the image
         * but keeps its space.
         */
        fun bind(model: CountryModel) {
            mName.text = model.name
            mCode.text = model.code

            try {
                mFlagImage.setImageDrawable(
                    ContextCompat.getDrawable(
                        itemView.context,
                        itemView.context.resources.getIdentifier(
                            model.iso.toLowerCase(),
                            "drawable",
                            itemView.context.applicationContext.packageName
                        )
                    )
                )
                mFlagImage.visibility = View.VISIBLE
            } catch (e: Exception) {
                mFlagImage.visibility = View.INVISIBLE
            }

            // Set again on each bind, so a recycled row reports the model it now shows. The
            // listener is read at click time, and a null listener means the tap is ignored.
            itemView.setOnClickListener(
                object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        mOnCountryClickListener
                            ?.onCountryClick(model)
                    }
                }
            )
        }
    }

    internal var mOnCountryClickListener: OnCountryClickListener? = null

    interface OnCountryClickListener {
        fun onCountryClick(model: CountryModel)
    }
}
