/*
 * Renders a list of FileModel rows, each with a name, size, type icon or image preview, and a
 * remove button. The adapter owns its list: setData replaces it, addFile appends and removeFile
 * drops one position, and each calls notifyDataSetChanged. Tapping remove only reports the row's
 * position to the callback set by setOnDelete. To take the row out, the caller must then call
 * removeFile.
 */
package ru.zalmevia.mobile.patient.createrequest.attachment

import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.createrequest.model.FileModel
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils

class AttachmentsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val data = mutableListOf<FileModel>()
    private var onDelete: ((Int) -> Unit)? = null

    /**
     * Returns the adapter so the call can be chained at construction.
     */
    fun setOnDelete(onAction: (position: Int) -> Unit): AttachmentsAdapter {
        onDelete = onAction
        return this
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.attachment_item, parent, false)
        return AttachmentViewHolder(v)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AttachmentViewHolder) {
            holder.bind(data[position])
        }
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the passed list do not
     * show until setData is called again.
     */
    fun setData(data: List<FileModel>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    fun addFile(file: FileModel) {
        data.add(file)
        notifyDataSetChanged()
    }

    /**
     * removeAt throws IndexOutOfBoundsException for a position outside the list, including -1.
     */
    fun removeFile(position: Int) {
        data.removeAt(position)
        notifyDataSetChanged()
    }

    inner class AttachmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(model: FileModel) {
            // Images show the bare name, and other types get the extension appended: name "report"
            // with extension "pdf" shows "report.pdf".
            val name = if (model.type == PSFileUtils.FileType.Image) model.name else "${model.name}.${model.extension}"
            itemView.findViewById<TextView>(R.id.name).text = name
            itemView.findViewById<TextView>(R.id.size).text = model.size
            itemView.findViewById<ImageView>(R.id.remove).setOnClickListener {
                // The position is read at click time, not bind time, so it follows later inserts
                // and removals. RecyclerView returns NO_POSITION (-1) while a full data change is
                // still waiting for layout.
                onDelete?.invoke(adapterPosition)
            }

            val image = itemView.findViewById<ImageView>(R.id.image)
            var drawable: Drawable? = null

            // clipToOutline exists only from API 21, so older devices skip it.
            val setClipToOutline = { isEnabled: Boolean ->
                if (Build.VERSION.SDK_INT >= 21) {
                    image.clipToOutline = isEnabled
                }
            }

            when (model.type) {
                PSFileUtils.FileType.Unknown -> {
                    setClipToOutline(false)
                    drawable = ContextCompat.getDrawable(itemView.context, R.drawable.ic_unknown_attachment)
                }
                PSFileUtils.FileType.Image -> {
                    // An image with no previewImagePath leaves drawable null, which clears the
                    // view. It also keeps whatever clipping the recycled view had from its last
                    // bind.
                    model.previewImagePath?.let {
                        // createFromPath returns null when the file cannot be decoded, which also
                        // leaves the image empty.
                        drawable = Drawable.createFromPath(it)
                        setClipToOutline(true)
                    }
                }
                PSFileUtils.FileType.Audio -> {
                    setClipToOutline(false)
                    drawable = ContextCompat.getDrawable(itemView.context, R.drawable.ic_audio_attachment)
                }
                PSFileUtils.FileType.Video -> {
                    setClipToOutline(false)
                    drawable = ContextCompat.getDrawable(itemView.context, R.drawable.ic_video_attachment)
                }
                PSFileUtils.FileType.Text -> {
                    setClipToOutline(false)
                    drawable = ContextCompat.getDrawable(itemView.context, R.drawable.ic_text_attachment)
                }
            }

            // Always set, even to null, so a recycled row never keeps the previous file's picture.
            image.setImageDrawable(drawable)
        }
    }
}
