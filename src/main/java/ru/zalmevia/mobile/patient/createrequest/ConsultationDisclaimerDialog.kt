/*
 * Shows a disclaimer dialog with a single action area. Tapping it runs an optional callback and
 * then closes the dialog. Callers create it through newInstance and chain setOnAction, which
 * returns the same instance.
 */
package ru.zalmevia.mobile.patient.createrequest

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import ru.zalmevia.mobile.patient.R

class ConsultationDisclaimerDialog : DialogFragment() {

    private var onAction: (() -> Unit)? = null

    /**
     * The dialog uses the app's own theme, and its content comes from onCreateView.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = Dialog(requireActivity(), R.style.BaseDialogTheme)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_consultation_disclaimer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This area is the only handler set here. With no callback set, a tap only dismisses the
        // dialog.
        requireView().findViewById<FrameLayout>(R.id.viewAction).setOnClickListener {
            onAction?.invoke()
            dismiss()
        }

    }

    fun setOnAction(onAction: () -> Unit): ConsultationDisclaimerDialog {
        this.onAction = onAction
        return this
    }

    companion object {

        @JvmStatic
        val TAG = ConsultationDisclaimerDialog::class.java.simpleName

        @JvmStatic fun newInstance(): ConsultationDisclaimerDialog {
            return ConsultationDisclaimerDialog()
        }
    }
}
