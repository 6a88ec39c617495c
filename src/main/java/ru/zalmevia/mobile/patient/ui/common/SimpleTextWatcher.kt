package ru.zalmevia.mobile.patient.ui.common

import android.text.Editable
import android.text.TextWatcher

/**
 * A TextWatcher with empty callbacks, so that users override only the ones they need.
 */
open class SimpleTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
