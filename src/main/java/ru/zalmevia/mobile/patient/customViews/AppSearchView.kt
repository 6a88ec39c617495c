/*
 * Provides a search field with a clear icon, inflated in init and set up from optional XML hint
 * and icon attributes. Edits show the clear icon at once, hide it after a delay when the field is
 * empty, and go to onTextChange. The Done action, like the clear icon through reset, drops focus
 * and hides the keyboard; Done also passes the text to onSubmit.
 */
package ru.zalmevia.mobile.patient.customViews

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.VectorSupportHelper

class AppSearchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Delay in milliseconds before the clear icon is hidden after an edit that empties the field.
     */
    companion object {
        private const val CLEAR_GONE_DELAY = 200L
    }

    /**
     * Null until set; edits and submits that happen before a callback is registered are not
     * forwarded.
     */
    private var onTextChange: ((CharSequence) -> Unit)? = null
    private var onSubmit: ((String) -> Unit)? = null

    fun setOnTextChange(onTextChange: (CharSequence) -> Unit) {
        this.onTextChange = onTextChange
    }

    fun setOnSubmit(onSubmit: (String) -> Unit) {
        this.onSubmit = onSubmit
    }

    private val editTextSearch: EditText
    private val imageViewClear: ImageView

    val text: String
        get() = editTextSearch.text.toString()

    init {
        // The layout is attached to this view, so the lookups below find the children inside it;
        // they must run before the listeners are added.
        val rootView: View = inflate(context, R.layout.view_city_search_view, this)
        editTextSearch = rootView.findViewById(R.id.editTextSearch)
        imageViewClear = rootView.findViewById(R.id.imageViewClear)
        editTextSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The resulting length decides, so only an edit that empties the field schedules
                // hiding.
                if (s.isNotEmpty()) {
                    imageViewClear.visibility = View.VISIBLE
                } else {
                    // handler is null while the view is not attached, so then no hide is scheduled
                    // and the icon keeps its current visibility.
                    handler?.postDelayed({
                        // Checked again when the delay ends, so text typed within the 200 ms
                        // window keeps the icon visible.
                        if (editTextSearch.text.isEmpty()) imageViewClear.visibility = View.GONE
                    }, CLEAR_GONE_DELAY)
                }
                // Runs for every change, including the empty text set by reset.
                onTextChange?.invoke(s)
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        editTextSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onSubmit?.invoke(text)
                    editTextSearch.clearFocus()
                    PSCommonUtils.hideSoftKeyboard(editTextSearch)
                    return true
                }
                // Other actions return false so their default handling still runs.
                return false
            }
        })
        imageViewClear.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                reset()
            }
        })

        attrs?.also {
            val style = context.obtainStyledAttributes(it, R.styleable.AppSearchView)
            val hint = style.getString(R.styleable.AppSearchView_hint)
            if (hint != null) {
                editTextSearch.hint = hint
            }
            editTextSearch.setCompoundDrawablesRelativeWithIntrinsicBounds(
                VectorSupportHelper.getDrawable(
                    context,
                    style,
                    R.styleable.AppSearchView_icon
                ), null, null, null
            )
            // Recycling must come after both the hint and icon reads.
            style.recycle()
        }
    }

    fun reset() {
        // This goes through the text watcher, which reports the empty text and schedules hiding
        // the clear icon.
        editTextSearch.setText("")
        editTextSearch.clearFocus()
        PSCommonUtils.hideSoftKeyboard(editTextSearch)
    }

}
