/*
 * A six-box code entry screen: each of the first five boxes moves focus to the next box once it
 * holds text, and the Next button joins all six boxes into one string and hands it to the listener
 * given to getInstance. If any box is empty, the button shows a message instead. The mMessage line
 * serves as both the hint and the error line: setError paints it in the error color, and any edit
 * in boxes one to five resets it through hideErrorText. Analytics events fire on every Next click,
 * on the first touch of each box, and in setError when mType is 34. All views are looked up in
 * onViewCreated, so the other methods must not run before it.
 */
package ru.zalmevia.mobile.patient.login

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments.FragmentBase
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent

class FragmentCode : FragmentBase() {

    companion object {
        val TAG = FragmentCode::class.java.simpleName
        /**
         * The listener and type are kept only in fields set here, so a FragmentCode built any
         * other way (as the system rebuilds it) has no listener and the Next button sends nothing.
         */
        fun getInstance(listener: FragmentPatientAccount.OnSubmitListener, type:Int): FragmentCode {
            val code = FragmentCode()
            code.mListener = listener
            code.mType = type
            return code
        }
    }

    /**
     * The six boxes are read in order one to six by getCode and by the Next check; being lateinit,
     * any access before onViewCreated throws.
     */
    private lateinit var mCodeField1:EditText
    private lateinit var mCodeField2:EditText
    private lateinit var mCodeField3:EditText
    private lateinit var mCodeField4:EditText
    private lateinit var mCodeField5:EditText
    private lateinit var mCodeField6:EditText
    private lateinit var mBtnNext:Button
    /**
     * Holds the "enter code" hint normally and the error text after setError, switching color
     * between the two.
     */
    private lateinit var mMessage:TextView
    /**
     * Stays 0 unless getInstance sets it; it is read only by setError, which compares it with 34.
     */
    private var mType = 0
    /**
     * Nullable, so when it is null the Next click passes its checks and then sends nothing.
     */
    private var mListener:FragmentPatientAccount.OnSubmitListener? = null
    private var codeTextViewArray: Array<TextView>? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mCodeField1 = view.findViewById(R.id.codeField1)
        mCodeField2 = view.findViewById(R.id.codeField2)
        mCodeField3 = view.findViewById(R.id.codeField3)
        mCodeField4 = view.findViewById(R.id.codeField4)
        mCodeField5 =  view.findViewById(R.id.codeField5)
        mCodeField6 = view.findViewById(R.id.codeField6)
        mMessage = view.findViewById(R.id.message)
        mBtnNext = view.findViewById(R.id.button_next)


        // Focus starts on the first box, and the keyboard is raised for it at the end of this
        // method.
        mCodeField1.requestFocus()

        mCodeField1.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // Any change, deletions included, clears a shown error. Focus moves only when the box
            // is non-empty afterwards, so typing "4" into box one jumps to box two, while deleting
            // box one's text keeps focus there. Box six has no watcher, so editing it leaves an
            // error message in place.
            override fun afterTextChanged(s: Editable) {
                hideErrorText()
                if (s.toString().isNotEmpty()) {
                    mCodeField2.requestFocus()
                }
            }
        })

        mCodeField2.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                hideErrorText()
                if (s.toString().isNotEmpty()) {
                    mCodeField3.requestFocus()
                }
            }
        })
        mCodeField3.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                hideErrorText()
                if (s.toString().isNotEmpty()) {
                    mCodeField4.requestFocus()
                }
            }
        })
        mCodeField4.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                hideErrorText()
                if (s.toString().isNotEmpty()) {
                    mCodeField5.requestFocus()
                }
            }
        })
        mCodeField5.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                hideErrorText()
                if (s.toString().isNotEmpty()) {
                    mCodeField6.requestFocus()
                }
            }
        })



        // The analytics event is sent before validation, so every press is counted, including
        // presses that end in the not-filled message.
        mBtnNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.REGISTER_CODE_BUTTON)
                // TextUtils.isEmpty only tests for zero length, so a box holding just a space
                // counts as filled.
                if (!TextUtils.isEmpty(mCodeField1.text)
                    && !TextUtils.isEmpty(mCodeField2.text)
                    && !TextUtils.isEmpty(mCodeField3.text)
                    && !TextUtils.isEmpty(mCodeField4.text)
                    && !TextUtils.isEmpty(mCodeField5.text)
                    && !TextUtils.isEmpty(mCodeField6.text)
                ) {
                    // For boxes holding 1, 2, 3, 4, 5 and 6 the listener receives "123456".
                    mListener?.onSubmit(getCode())
                } else {
                    // The same setError that outside callers use, so a type-34 screen also records
                    // an error event for unfilled boxes.
                    setError(getString(R.string.not_all_fields_are_filled))
                }
            }
        } )

        // Each field reports the first touch only, then drops its listener
        mCodeField1.setOnTouchListener(object : View.OnTouchListener {

            // Returning false leaves the touch unconsumed, so the EditText still takes focus and
            // places the cursor. A fresh listener is set each time onViewCreated runs, so the
            // event fires once per created view.
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                PSApplication.getInstance().analyticsHelperInstance.dispatchEvent(AnalyticsEvent.REGISTER_CODE)
                mCodeField1.setOnTouchListener(null)
                return false;
            }
        })
        mCodeField2.setOnTouchListener(object : View.OnTouchListener {

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                PSApplication.getInstance().analyticsHelperInstance.dispatchEvent(AnalyticsEvent.REGISTER_CODE)
                mCodeField2.setOnTouchListener(null)
                return false;
            }
        })
        mCodeField3.setOnTouchListener(object : View.OnTouchListener {

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                PSApplication.getInstance().analyticsHelperInstance.dispatchEvent(AnalyticsEvent.REGISTER_CODE)
                mCodeField3.setOnTouchListener(null)
                return false;
            }
        })
        mCodeField4.setOnTouchListener(object : View.OnTouchListener {

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                PSApplication.getInstance().analyticsHelperInstance.dispatchEvent(AnalyticsEvent.REGISTER_CODE)
                mCodeField4.setOnTouchListener(null)
                return false;
            }
        })
        mCodeField5.setOnTouchListener(object : View.OnTouchListener {

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                PSApplication.getInstance().analyticsHelperInstance.dispatchEvent(AnalyticsEvent.REGISTER_CODE)
                mCodeField5.setOnTouchListener(null)
                return false;
            }
        })
        mCodeField6.setOnTouchListener(object : View.OnTouchListener {

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                PSApplication.getInstance().analyticsHelperInstance.dispatchEvent(AnalyticsEvent.REGISTER_CODE)
                mCodeField6.setOnTouchListener(null)
                return false;
            }
        })


        // Passes the activity and the first box, matching the focus requested above.
        PSCommonUtils.showSoftInput(requireActivity(), mCodeField1)
    }

    /**
     * Concatenates the box texts in order without checking length. Empty boxes add nothing, and a
     * box holding two characters makes the result longer than six.
     */
    private fun getCode():String {
        val builder = StringBuilder()
        builder.append(mCodeField1.text.toString())
        builder.append(mCodeField2.text.toString())
        builder.append(mCodeField3.text.toString())
        builder.append(mCodeField4.text.toString())
        builder.append(mCodeField5.text.toString())
        builder.append(mCodeField6.text.toString())
        return builder.toString()
    }

    /**
     * Public so the screen's owner can show a server-side error after onSubmit. The text stays
     * until an edit in boxes one to five calls hideErrorText. requireContext throws if the
     * fragment is no longer attached.
     */
    fun setError(error:String) {
        // Only when mType equals 34 is the error event sent; every other type only shows the text.
        if (mType == 34) {
            PSApplication.getAnalyticsHelper().dispatchEvent(AnalyticsEvent.REGISTER_CODE_ERROR)
        }
        mMessage.text = error
        mMessage.setTextColor(ContextCompat.getColor(requireContext(),R.color.hint_error_color))

    }

    /**
     * Restores the hint wording and the normal color. It is called on every text change in the
     * watched boxes, even when no error is shown.
     */
    private fun hideErrorText() {
        mMessage.text = getString(R.string.enter_code_from_sms)
        mMessage.setTextColor(ContextCompat.getColor(requireContext(),R.color.main_black_color))
    }


}
