/*
 * Asks the user to confirm deleting one audio record. It keeps the list position given to
 * newInstance and, when the action button is pressed, passes that position to the callback from
 * setOnAction and then closes. The cancel button only closes the dialog.
 */
package ru.zalmevia.mobile.patient.createrequest.audiorecord

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import ru.zalmevia.mobile.patient.R

class DeleteAudioRecordDialog : DialogFragment() {

    /**
     * Stays -1 when the dialog is created without newInstance.
     */
    private var audioRecordPosition: Int = -1
    private var onAction: ((audioRecordPosition: Int) -> Unit)? = null

    companion object {
        val TAG: String = DeleteAudioRecordDialog::class.java.simpleName

        fun newInstance(audioRecordPosition: Int): DeleteAudioRecordDialog {
            return DeleteAudioRecordDialog().apply {
                this.audioRecordPosition = audioRecordPosition
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Uses a plain Dialog with the app's dialog theme; its content comes from onCreateView.
        return Dialog(requireActivity(), R.style.BaseDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_delete_audio_record, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().apply {
            findViewById<TextView>(R.id.textViewCancel).setOnClickListener { dismiss() }
            findViewById<TextView>(R.id.textViewAction).setOnClickListener {
                // The callback runs before dismiss, and it is skipped if setOnAction was never
                // called.
                onAction?.invoke(audioRecordPosition)
                dismiss()
            }
        }
    }

    /**
     * Returns the dialog itself so the call can be chained after newInstance.
     */
    fun setOnAction(onAction: (audioRecordPosition: Int) -> Unit): DeleteAudioRecordDialog {
        this.onAction = onAction
        return this
    }
}
