/*
 * Sets clipToOutline only on Lollipop (API 21) and newer; on older versions the call does nothing.
 */
package ru.zalmevia.mobile.patient.ui.common

import android.os.Build
import android.view.View

internal fun View.setClipToOutlineCompat(value: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        clipToOutline = value
    }
}
