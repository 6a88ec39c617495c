/*
 * Shows a loading spinner as an AlertDialog styled with ProgressDialogTheme.
 */
package ru.zalmevia.mobile.patient.ui.common

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ProgressBar
import ru.zalmevia.mobile.patient.R

/**
 * Индикатор загрузки приложения.
 */
class AppProgressDialog(context: Context) : AlertDialog(context, R.style.ProgressDialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is set in onCreate, after super, with a new ProgressBar sized to wrap its
        // content in both directions.
        setContentView(ProgressBar(context), ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
