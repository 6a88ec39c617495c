/*
 * Confirmation dialog for creating a KTG request. newInstance builds it and setOnAction registers
 * the confirm callback. In the layout, the action button runs that callback and closes the dialog,
 * while the cancel button only closes it.
 */
package ru.zalmevia.mobile.patient.ktg

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import ru.zalmevia.mobile.patient.R

class CreateKtgRequestConfirmDialog : DialogFragment() {

    /**
     * Supplies a plain Dialog with the app's dialog theme; its content comes from onCreateView.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireActivity(), R.style.BaseDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_ktg_request, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.textViewCancel).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.textViewAction).setOnClickListener {
            onAction?.invoke()
            dismiss()
        }
    }

    /**
     * Held only in memory, so after the fragment is recreated (for example on rotation) the
     * callback is null and the confirm button just dismisses.
     */
    private var onAction: (() -> Unit)? = null

    /**
     * Returns this so it can be chained after newInstance before showing the dialog.
     */
    fun setOnAction(onAction: () -> Unit): CreateKtgRequestConfirmDialog {
        this.onAction = onAction
        return this
    }

    companion object {

        val TAG: String = CreateKtgRequestConfirmDialog::class.java.simpleName

        fun newInstance(): CreateKtgRequestConfirmDialog {
            return CreateKtgRequestConfirmDialog()
        }
    }
}
