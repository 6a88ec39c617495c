/*
 * Shows an untitled dialog with a transparent background that asks for a six-character
 * confirmation code and passes it to a listener. The listener is set only in getInstance, so the
 * dialog must be created there; an instance the system recreates has no listener and dismisses
 * itself in onCreate. OK passes a valid code to the listener and then closes, while Cancel closes
 * with no callback.
 */
package ru.zalmevia.mobile.patient.profile

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import ru.zalmevia.mobile.patient.R

class ConfirmCodeDialog : DialogFragment() {

    private lateinit var codeEdt: EditText
    private lateinit var okBtn: TextView
    private lateinit var cancelBtn: TextView
    private lateinit var onCodeEnteredListener: OnCodeEnteredListener

    companion object {
        /**
         * The listener is held only in this field and not in arguments, so it does not survive
         * recreation.
         */
        fun getInstance(onCodeEnteredListener: OnCodeEnteredListener): ConfirmCodeDialog {
            val dialog = ConfirmCodeDialog()
            dialog.onCodeEnteredListener = onCodeEnteredListener
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog rebuilt by the system has no listener, so it closes.
        if (!::onCodeEnteredListener.isInitialized) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The transparent window background lets the layout's own shape show without the default
        // dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.confirm_code_dialog, container, false)
        codeEdt = view.findViewById(R.id.code)
        okBtn = view.findViewById(R.id.ok_btn)
        cancelBtn = view.findViewById(R.id.cancel_btn)

        okBtn.setOnClickListener {
            // When the code fails, the dialog stays open with the field's error shown so the user
            // can correct it.
            if (isCodeValid(codeEdt.text.toString())) {
                onCodeEnteredListener.onCodeEntered(codeEdt.text.toString())
                dismiss()
            }
        }

        cancelBtn.setOnClickListener {
            dismiss()
        }
        return view
    }

    /**
     * Sets the matching error on the field as it checks. For example, "12345" fails with
     * invalid_code, and any six characters pass because their content is not checked.
     */
    private fun isCodeValid(code: String): Boolean {
        if (code.isEmpty()) {
            codeEdt.error = getString(R.string.verification_code_is_empty)
            return false
        }
        if (code.length != 6) {
            codeEdt.error = getString(R.string.invalid_code)
            return false
        }
        return true
    }

    interface OnCodeEnteredListener {
        fun onCodeEntered(code: String)
    }

}
