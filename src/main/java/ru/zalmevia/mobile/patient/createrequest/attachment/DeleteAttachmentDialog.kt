/*
 * Asks the user to confirm deleting the attachment at a given position. Confirm passes that
 * position to the callback from setOnAction and then dismisses. Cancel only dismisses. The
 * position and callback live in plain fields, set through newInstance and setOnAction.
 */
package ru.zalmevia.mobile.patient.createrequest.attachment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import ru.zalmevia.mobile.patient.R

class DeleteAttachmentDialog : DialogFragment() {

    companion object {
        val TAG: String = DeleteAttachmentDialog::class.java.simpleName

        /**
         * Sets the position straight on the new instance rather than through fragment arguments.
         */
        fun newInstance(audioRecordPosition: Int) = DeleteAttachmentDialog().apply {
            this.audioRecordPosition = audioRecordPosition
        }
    }

    /**
     * Stays -1 unless newInstance set it.
     */
    private var audioRecordPosition = -1

    private var onAction: ((position: Int) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Builds a bare Dialog with BaseDialogTheme; its content comes from onCreateView.
        return Dialog(requireActivity(), R.style.BaseDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_delete_attachment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.textViewCancel).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.textViewAction).setOnClickListener {
            // With no callback set, confirming only dismisses the dialog.
            onAction?.invoke(audioRecordPosition)
            dismiss()
        }
    }

    /**
     * Returns the dialog for chaining and must be called before the dialog is shown and confirmed.
     */
    fun setOnAction(onAction: (position: Int) -> Unit): DeleteAttachmentDialog {
        this.onAction = onAction
        return this
    }
}
