/*
 * Shows recorded audio files as a list, one item view per record, and reports delete taps by list
 * position to the callback set through setOnDelete. The list changes only through setData,
 * addRecord and removeRecord, and each of them redraws the whole list.
 */
package ru.zalmevia.mobile.patient.createrequest.audiorecord

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.zalmevia.mobile.patient.R

class AudioRecordsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Its indices are the positions passed to onDelete and expected by removeRecord.
     */
    private val data = mutableListOf<AudioRecordModel>()
    private var onDelete: ((audioRecordPosition: Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return AudioRecordViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.audio_record_item, parent, false)
        )
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only holders created by onCreateViewHolder are bound; any other holder type is left
        // untouched.
        if (holder is AudioRecordViewHolder) holder.bind(data[position])
    }

    fun setData(data: List<AudioRecordModel>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    fun addRecord(record: AudioRecordModel) {
        this.data.add(record)
        notifyDataSetChanged()
    }

    /**
     * The position must be in 0 until itemCount, or removeAt throws IndexOutOfBoundsException.
     */
    fun removeRecord(position: Int) {
        this.data.removeAt(position)
        notifyDataSetChanged()
    }

    fun setOnDelete(onAction: (audioRecordPosition: Int) -> Unit): AudioRecordsAdapter {
        this.onDelete = onAction
        return this
    }

    inner class AudioRecordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(model: AudioRecordModel) {
            itemView.findViewById<AudioRecordItemView>(R.id.audioBarView).apply {
                loadAudio(model.file)
                setOnDeleteListener(object : AudioRecordItemView.OnDeleteListener {
                    override fun onDelete() {
                        // Reads the holder's position at tap time rather than the position it was
                        // bound with.
                        this@AudioRecordsAdapter.onDelete?.invoke(adapterPosition)
                    }
                })
            }
        }
    }
}
