/*
 * Shows a borderless dialog for editing an email address that the caller prefills, and hands the
 * accepted address back through OnChangeEmailClickListener. getInstance stores the address and the
 * listener on the instance, not in fragment arguments. isEmailValid checks the text and restyles
 * the field on every edit and again on OK. Only a passing check on OK reaches the listener and
 * closes the dialog.
 */
package ru.zalmevia.mobile.patient.profile

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.DialogFragment

import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSStringUtils

class ChangeEmailDialog : DialogFragment() {

  companion object {
    /**
     * Both values must be set before the fragment is shown, because onCreate and onCreateView read
     * them from the instance.
     */
    fun getInstance(email: String, onChangeEmailClickListener: OnChangeEmailClickListener): ChangeEmailDialog {
      val fragment = ChangeEmailDialog()
      fragment.mOnChangeEmailClickListener = onChangeEmailClickListener
      fragment.mEmail = email
      return fragment
    }
  }

  private lateinit var mErrorTv: TextView
  private lateinit var mEmailEdt: EditText
  private lateinit var mOkBtn: TextView
  private lateinit var mCancelBtn: TextView
  private lateinit var mEmail: String
  private lateinit var mOnChangeEmailClickListener: OnChangeEmailClickListener

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A dialog rebuilt by the system has neither the email nor the listener, so it closes.
    if (!::mOnChangeEmailClickListener.isInitialized) dismiss()
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // This is a plain Dialog with no title bar and a transparent window background, so only the
    // inflated layout is drawn.
    val dialog = Dialog(requireActivity())
    dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
    dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
    return dialog
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val root = inflater.inflate(R.layout.email_dialog, container, false)

    mEmailEdt = root.findViewById(R.id.email)
    mErrorTv = root.findViewById(R.id.error)
    mOkBtn = root.findViewById(R.id.ok_btn)
    mCancelBtn = root.findViewById(R.id.cancel_btn)


    mOkBtn.setOnClickListener {
      // An invalid address leaves the dialog open, showing the error styling that isEmailValid has
      // just applied.
      if (isEmailValid(mEmailEdt.text.toString())) {
        mOnChangeEmailClickListener.onChangeEmailClick(mEmailEdt.text.toString())
        dismiss()
      }
    }

    mCancelBtn.setOnClickListener { dismiss() }

    // The text is prefilled before the watcher is attached, so the starting address is not checked
    // or restyled until the user edits it.
    mEmailEdt.setText(mEmail)

    mEmailEdt.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(editable: Editable?) {
        // The result is ignored here, and the call is made only for its restyling.
        isEmailValid(editable.toString())
      }

      override fun beforeTextChanged(charSequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
      }

      override fun onTextChanged(charSequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
      }
    })

    return root
  }

  /**
   * Returns whether PSStringUtils accepts the address. On failure it sets the error message and
   * turns the text and background tint to the error color. On success it restores black text and a
   * green tint and empties the message.
   */
  private fun isEmailValid(enteredEmail: String): Boolean {
    if (!PSStringUtils.isEmail(enteredEmail)) {
      mErrorTv.text = getString(R.string.incorrect_format_input_data)
      mEmailEdt.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_error))
      DrawableCompat.setTint(mEmailEdt.background, ContextCompat.getColor(requireContext(), R.color.text_error))
      return false
    }

    mEmailEdt.setTextColor(ContextCompat.getColor(requireContext(), R.color.main_black_color))
    DrawableCompat.setTint(mEmailEdt.background, ContextCompat.getColor(requireContext(), R.color.main_green_color_2))
    mErrorTv.text = ""
    return true
  }


  interface OnChangeEmailClickListener {
    fun onChangeEmailClick(email: String)
  }

}
