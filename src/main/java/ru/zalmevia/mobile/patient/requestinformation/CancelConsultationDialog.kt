/*
 * Confirmation dialog for cancelling a consultation. The caller creates it with newInstance,
 * supplies a callback through setOnAction and shows it. Cancel only dismisses; Action runs the
 * callback and then dismisses.
 */
package ru.zalmevia.mobile.patient.requestinformation

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import ru.zalmevia.mobile.patient.R

class CancelConsultationDialog : DialogFragment() {

    companion object {
        @JvmStatic
        val TAG = CancelConsultationDialog::class.java.simpleName

        @JvmStatic
        fun newInstance() = CancelConsultationDialog()
    }

    /**
     * Held only in memory, not in the arguments bundle, so it is null unless setOnAction ran on
     * this instance; Action then only dismisses.
     */
    private var onAction: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireActivity(), R.style.BaseDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_cancel_consultation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.textViewCancel).setOnClickListener { dismiss() }
        requireView().findViewById<TextView>(R.id.textViewAction).setOnClickListener {
            onAction?.invoke()
            dismiss()
        }
    }

    /**
     * Returns this dialog so the call can be chained after newInstance.
     */
    fun setOnAction(onAction: () -> Unit) = apply {
        this.onAction = onAction
    }
}
