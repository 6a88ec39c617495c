/*
 * Runs the password step of registration: the user types a password twice, sees four rule hints
 * recoloured while typing, and submits through the listener handed in by getInstance. All views
 * are looked up and all listeners attached in onViewCreated, so the fields below are usable only
 * after that call. The hint block and the error message share one place: setError hides the hints
 * and shows the message, and hideErrorText reverses this on any edit. Analytics events go out on
 * submit, on the first touch of each field, and on errors when the type is 34.
 */
package ru.zalmevia.mobile.patient.login

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments.FragmentBase
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent

/**
 * Password step. User should set password and repeat it; hints show which password rules are met.
 */
class FragmentPassword : FragmentBase() {

    /**
     * All view fields are lateinit and set in onViewCreated; reading any of them before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mBtnNext: Button
    private lateinit var mPassword: EditText
    private lateinit var mRepeatPassword: EditText
    private lateinit var mMessage: TextView
    /**
     * Each password rule has three views: an icon shown once text is typed, a dot shown while the
     * field is empty, and the rule text, whose colour marks pass or fail.
     */
    private lateinit var mLengthFrom6To32SymbolsIcon: ImageView
    private lateinit var mLengthFrom6To32SymbolsDot: TextView
    private lateinit var mLengthFrom6To32Symbols: TextView
    private lateinit var mMinimum1UppercaseLetterIcon: ImageView
    private lateinit var mMinimum1UppercaseLetterDot: TextView
    private lateinit var mMinimum1UppercaseLetter: TextView
    private lateinit var mMinimum1LowercaseLetterIcon: ImageView
    private lateinit var mMinimum1LowercaseLetterDot: TextView
    private lateinit var mMinimum1LowercaseLetter: TextView
    private lateinit var mMinimum1DigitIcon: ImageView
    private lateinit var mMinimum1DigitDot: TextView
    private lateinit var mMinimum1Digit: TextView
    private lateinit var mPasswordHints: View
    private lateinit var mPasswordEdtEyeImage: ImageView

    /**
     * Null until getInstance sets it; the safe call in the submit handler means a null listener
     * simply drops the password.
     */
    private var mListener: FragmentPatientAccount.OnSubmitListener? = null
    /**
     * Read only in setError, where 34 enables the error event; stays 0 unless getInstance sets it.
     */
    private var mType: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mPassword = view.findViewById(R.id.password)
        mRepeatPassword = view.findViewById(R.id.repeat_password)
        mMessage = view.findViewById(R.id.message)
        mBtnNext = view.findViewById(R.id.button_next)
        mLengthFrom6To32SymbolsIcon = view.findViewById(R.id.length_from_6_to_32_symbols_icon)
        mLengthFrom6To32SymbolsDot = view.findViewById(R.id.length_from_6_to_32_symbols_dot)
        mLengthFrom6To32Symbols = view.findViewById(R.id.length_from_6_to_32_symbols)
        mMinimum1UppercaseLetterIcon = view.findViewById(R.id.minimum_1_uppercase_letter_icon)
        mMinimum1UppercaseLetterDot = view.findViewById(R.id.minimum_1_uppercase_letter_dot)
        mMinimum1UppercaseLetter = view.findViewById(R.id.minimum_1_uppercase_letter)
        mMinimum1LowercaseLetterIcon = view.findViewById(R.id.minimum_1_lowercase_letter_icon)
        mMinimum1LowercaseLetterDot = view.findViewById(R.id.minimum_1_lowercase_letter_dot)
        mMinimum1LowercaseLetter = view.findViewById(R.id.minimum_1_lowercase_letter)
        mMinimum1DigitIcon = view.findViewById(R.id.minimum_1_digit_icon)
        mMinimum1DigitDot = view.findViewById(R.id.minimum_1_digit_dot)
        mMinimum1Digit = view.findViewById(R.id.minimum_1_digit)
        mPasswordHints = view.findViewById(R.id.password_hints)
        mPasswordEdtEyeImage = view.findViewById(R.id.ic_password_edt_eye_image)

        // Focus starts in the first field so typing goes there without a tap.
        mPassword.requestFocus()

        mBtnNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // show error if field password is empty or passwords differ
                if (!TextUtils.isEmpty(mPassword.text)) {
                    // Only non-emptiness and equality are checked on submit; the four hint rules
                    // recolour views but do not gate it. Example: "Abc123" and "Abc124" give the
                    // mismatch error, while "a" twice is submitted.
                    if (mPassword.text.toString() == mRepeatPassword.text.toString()) {
                        mListener?.onSubmit(mPassword.text.toString())
                    } else {
                        setError(getString(R.string.passwords_do_not_match))
                    }
                } else {
                    setError(getString(R.string.password_cant_be_empty))
                }
                // Sent after every click, whether the password was submitted or an error was
                // shown.
                PSApplication.getInstance().analyticsHelperInstance
                        .dispatchEvent(AnalyticsEvent.REGISTER_PASSWORD_BUTTON)
            }
        })

        mPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // Any edit clears a shown error and brings the hints back.
                hideErrorText()
                // show hint in correct or incorrect color
                if (s.length > 0) {
                    // Length counts chars, and 6 and 32 both pass. Example: "abc1" has length 4,
                    // so the length and uppercase rules show as incorrect while lowercase and
                    // digit show as correct; "Abcde1" passes all four.
                    updatePasswordHint(mLengthFrom6To32SymbolsIcon, mLengthFrom6To32SymbolsDot, mLengthFrom6To32Symbols, s.length < 6 || s.length > 32)
                    updatePasswordHint(mMinimum1UppercaseLetterIcon, mMinimum1UppercaseLetterDot, mMinimum1UppercaseLetter, !isAtLeastOneUpperCase(s.toString()))
                    updatePasswordHint(mMinimum1LowercaseLetterIcon, mMinimum1LowercaseLetterDot, mMinimum1LowercaseLetter, !isAtLeastOneLowerCase(s.toString()))
                    updatePasswordHint(mMinimum1DigitIcon, mMinimum1DigitDot, mMinimum1Digit, !isAtLeastOneDigit(s.toString()))
                } else {
                    // An emptied field returns every hint to the neutral dot style instead of
                    // marking all rules as failed.
                    setDefaultHint(mLengthFrom6To32SymbolsIcon, mLengthFrom6To32SymbolsDot, mLengthFrom6To32Symbols)
                    setDefaultHint(mMinimum1UppercaseLetterIcon, mMinimum1UppercaseLetterDot, mMinimum1UppercaseLetter)
                    setDefaultHint(mMinimum1LowercaseLetterIcon, mMinimum1LowercaseLetterDot, mMinimum1LowercaseLetter)
                    setDefaultHint(mMinimum1DigitIcon, mMinimum1DigitDot, mMinimum1Digit)
                }
            }
        })

        mRepeatPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Edits in the repeat field also clear the error, so a mismatch message vanishes
                // once the user retypes.
                hideErrorText()
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        mPasswordEdtEyeImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Selected means plain text is shown; one tap switches both fields together, so
                // they always share the same visibility.
                if (mPasswordEdtEyeImage.isSelected) {
                    mPasswordEdtEyeImage.isSelected = false
                    mPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    // Changing inputType can move the cursor, so each field's cursor is put back
                    // after its last char.
                    mPassword.setSelection(mPassword.text.length)
                    mRepeatPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    mRepeatPassword.setSelection(mRepeatPassword.text.length)
                } else {
                    mPasswordEdtEyeImage.isSelected = true
                    mPassword.inputType = InputType.TYPE_CLASS_TEXT
                    mPassword.setSelection(mPassword.text.length)
                    mRepeatPassword.inputType = InputType.TYPE_CLASS_TEXT
                    mRepeatPassword.setSelection(mRepeatPassword.text.length)
                }

            }
        })

        mPassword.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // The listener removes itself, so this event fires once per created view;
                // returning false lets the field still handle the touch, take focus and place the
                // cursor.
                PSApplication.getInstance().analyticsHelperInstance.dispatchEvent(AnalyticsEvent.REGISTER_PASSWORD)
                mPassword.setOnTouchListener(null)
                return false
            }
        })

        mRepeatPassword.setOnTouchListener(object : View.OnTouchListener {

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Same one-shot pattern as the first field, with its own event.
                PSApplication.getInstance().analyticsHelperInstance.dispatchEvent(AnalyticsEvent.REGISTER_PASSWORD_REPEAT)
                mRepeatPassword.setOnTouchListener(null)
                return false
            }
        })
    }

    /**
     * Character.isUpperCase follows Unicode, so non-Latin capitals count too; an empty string
     * gives the empty range 0..-1 and returns false.
     */
    private fun isAtLeastOneUpperCase(str: String): Boolean {
        for (i in 0..str.length - 1) {
            if (Character.isUpperCase(str[i])) return true
        }
        return false
    }

    /**
     * Same scan as isAtLeastOneUpperCase, stopping at the first lowercase char.
     */
    private fun isAtLeastOneLowerCase(str: String): Boolean {
        for (i in 0..str.length - 1) {
            if (Character.isLowerCase(str[i])) return true
        }
        return false
    }

    /**
     * Character.isDigit also accepts decimal digits of other scripts, not only 0 to 9.
     */
    private fun isAtLeastOneDigit(str: String): Boolean {
        for (i in 0..str.length - 1) {
            if (Character.isDigit(str[i])) return true
        }
        return false
    }

    /**
     * Both branches show the icon and hide the dot; only the drawable and the text colour depend
     * on isIncorrect.
     */
    private fun updatePasswordHint(icon: ImageView, dot: TextView, hint: TextView, isIncorrect: Boolean) {
        if (isIncorrect) {
            icon.visibility = View.VISIBLE
            icon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_password_hint_incorrect))
            dot.visibility = View.GONE
            hint.setTextColor(ContextCompat.getColor(requireContext(), R.color.hint_error_color))
        } else {
            icon.visibility = View.VISIBLE
            icon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_password_hint_correct))
            dot.visibility = View.GONE
            hint.setTextColor(ContextCompat.getColor(requireContext(), R.color.change_password_hint_correct_color))
        }
    }

    /**
     * Reverse of updatePasswordHint's layout: hides the icon, shows the dot and uses the default
     * colour, marking the rule as not yet judged.
     */
    private fun setDefaultHint(icon: ImageView, dot: TextView, hint: TextView) {
        icon.visibility = View.GONE
        dot.visibility = View.VISIBLE
        hint.setTextColor(ContextCompat.getColor(requireContext(), R.color.hint_default_color))
    }

    /**
     * Public, so code holding this fragment can also show a message here; the hints stay hidden
     * until the next edit calls hideErrorText.
     */
    fun setError(error: String) {
        // The error event is sent only for type 34; any other type shows the message without it.
        if (mType == 34) {
            PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.REGISTER_PASSWORD_ERROR)
        }
        mPasswordHints.visibility = View.GONE
        mMessage.visibility = View.VISIBLE
        mMessage.text = error
    }

    /**
     * Called on every edit of either field, so the message disappears as soon as typing resumes.
     */
    private fun hideErrorText() {
        mMessage.visibility = View.GONE
        mPasswordHints.visibility = View.VISIBLE
    }


    companion object {

        /**
         * @param listener receives the entered password on submit
         * @param type registration type
         */
        fun getInstance(listener: FragmentPatientAccount.OnSubmitListener, type: Int): FragmentPassword {
            // The listener and type are set directly on the new instance and are not put in the
            // arguments Bundle. A fragment rebuilt by the system has no listener, so its next
            // button sends nothing.
            val fragmentPassword = FragmentPassword()
            fragmentPassword.mListener = listener
            fragmentPassword.mType = type
            return fragmentPassword
        }
    }
}
