/*
 * Shows a borderless dialog for entering a phone number with a chosen country dialing code, and
 * passes the code joined with the typed number to OnChangePhoneNumberClickListener. The country
 * starts as code +7 with ISO code RU, and the user can change it by launching
 * ChooseCountryActivity. That activity's result arrives in onActivityResult and is kept in
 * mCountryModel. updateFields copies the model into the name, code and flag views, so the code
 * sent on OK is whatever the code view currently shows.
 */
package ru.zalmevia.mobile.patient.profile

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.login.ChooseCountryActivity
import ru.zalmevia.mobile.patient.login.CountryModel

class ChangePhoneNumberDialog : DialogFragment() {

  companion object {
    fun getInstance(onChangePhoneNumberClickListener: OnChangePhoneNumberClickListener): ChangePhoneNumberDialog {
      val fragment = ChangePhoneNumberDialog()
      fragment.mOnChangePhoneNumberClickListener = onChangePhoneNumberClickListener
      return fragment
    }
  }

  private lateinit var mPhoneNumberEdt: EditText
  private lateinit var mOkBtn: TextView
  private lateinit var mCancelBtn: TextView

  private lateinit var mChooseCountryBlock: View
  private lateinit var mCountryName: TextView
  private lateinit var mCountryCode: TextView
  private lateinit var mCountryFlag: ImageView

  /**
   * Identifies the country picker's result in onActivityResult, which ignores any other request
   * code.
   */
  private val PICK_COUNTRY_REQUEST_CODE = 1
  private var mCountryModel: CountryModel? = null

  private lateinit var mOnChangePhoneNumberClickListener: OnChangePhoneNumberClickListener

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = Dialog(requireActivity())
    dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
    dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
    return dialog
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val root = inflater.inflate(R.layout.phone_number_dialog, container, false)

    mPhoneNumberEdt = root.findViewById(R.id.phone_number)
    mOkBtn = root.findViewById(R.id.ok_btn)
    mCancelBtn = root.findViewById(R.id.cancel_btn)
    mChooseCountryBlock = root.findViewById(R.id.choose_country_block)
    mCountryName = root.findViewById(R.id.country_name)
    mCountryCode = root.findViewById(R.id.country_code)
    mCountryFlag = root.findViewById(R.id.flag_img)


    mOkBtn.setOnClickListener {
      if (isPhoneValid(mPhoneNumberEdt.text.toString())) {
        // A listener set by getInstance is not kept when the system recreates the fragment. In
        // that case the parent fragment is tried first, then the activity, if either implements
        // the interface.
        if (!::mOnChangePhoneNumberClickListener.isInitialized) {
          (parentFragment as? OnChangePhoneNumberClickListener ?: activity as? OnChangePhoneNumberClickListener)?.let { mOnChangePhoneNumberClickListener = it }
        }
        if (::mOnChangePhoneNumberClickListener.isInitialized) {
          // The number is the shown dialing code followed directly by the typed text, e.g. "+7"
          // and "9001234567" give "+79001234567".
          mOnChangePhoneNumberClickListener.onChangePhoneNumberClick(mCountryCode.text.toString() + mPhoneNumberEdt.text.toString())
        }
        // The dialog closes even when no listener was found, and the number is then not delivered
        // anywhere.
        dismiss()
      }
    }

    mCancelBtn.setOnClickListener { dismiss() }

    fun pickCountry() {
      val chooseCountry = Intent(context, ChooseCountryActivity::class.java)
      startActivityForResult(chooseCountry, PICK_COUNTRY_REQUEST_CODE)
    }

    mChooseCountryBlock.setOnClickListener { pickCountry() }

    // The default is set only while no country is held, so a country picked earlier survives a
    // rebuild of the view within the same instance.
    if (mCountryModel == null) {
      mCountryModel = CountryModel("+7", getString(R.string.RU), "RU")
    }

    updateFields()
    return root
  }

  private fun isPhoneValid(phone: String): Boolean {
    // Only emptiness is checked, and the message is set as the field's own error so it shows on
    // the field itself.
    if (phone.isEmpty()) {
      mPhoneNumberEdt.error = getString(R.string.invalid_phone_number)
      return false
    }

    return true
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == PICK_COUNTRY_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
      mCountryModel = data.getParcelableExtra(ChooseCountryActivity.COUNTRY_MODEL_EXTRA)
      updateFields()
    }
  }

  private fun updateFields() {
    if (mCountryModel != null) {
      mCountryName.text = mCountryModel!!.name
      mCountryCode.text = mCountryModel!!.code
      try {
        // Flag drawables are named after the lowercase ISO code
        mCountryFlag.setImageDrawable(ContextCompat.getDrawable(requireActivity(), requireActivity().resources.getIdentifier(mCountryModel!!.iso.toLowerCase(), "drawable", requireActivity().applicationContext.packageName)))
        mCountryFlag.visibility = View.VISIBLE
      } catch (e: Exception) {
        // A missing flag resource makes getIdentifier return 0 and the drawable lookup throw. The
        // flag is then hidden but keeps its space in the layout.
        mCountryFlag.visibility = View.INVISIBLE
      }
    }
  }


  interface OnChangePhoneNumberClickListener {
    fun onChangePhoneNumberClick(phoneNumber: String)
  }

}
