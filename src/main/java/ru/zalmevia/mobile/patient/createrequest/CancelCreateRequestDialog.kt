/*
 * Shows a two-button dialog. One button only closes it, and the other runs a callback from the
 * caller and then closes it. The caller builds it with newInstance and attaches the callback with
 * setOnAction, which returns the same instance so the calls can be chained before showing.
 */
package ru.zalmevia.mobile.patient.createrequest

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import ru.zalmevia.mobile.patient.R

class CancelCreateRequestDialog : DialogFragment() {

    /**
     * This stays null until setOnAction is called. While it is null, the action button only
     * dismisses the dialog.
     */
    private var onAction: (() -> Unit)? = null

    /**
     * The dialog uses the app's own theme, and its content comes from onCreateView.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = Dialog(requireActivity(), R.style.BaseDialogTheme)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_cancel_creatre_request, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.textViewCancel).setOnClickListener {
            dismiss()
        }

        // The callback runs before dismiss is called.
        requireView().findViewById<TextView>(R.id.textViewAction).setOnClickListener {
            onAction?.invoke()
            dismiss()
        }
    }

    fun setOnAction(onAction: () -> Unit): CancelCreateRequestDialog {
        this.onAction = onAction
        return this
    }

    companion object {

        val TAG = CancelCreateRequestDialog::class.java.simpleName

        fun newInstance(): CancelCreateRequestDialog {
            return CancelCreateRequestDialog()
        }
    }
}
