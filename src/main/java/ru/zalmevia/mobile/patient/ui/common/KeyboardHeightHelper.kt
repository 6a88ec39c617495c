/*
 * Measures the soft keyboard height with an invisible popup that has zero width and full height
 * and resizes with the input method. On each global layout it reports how far the visible frame's
 * bottom sits above the tallest bottom seen so far. Callers register a callback with
 * setOnHeightChange and must call onDestroy to remove the listener and dismiss the popup.
 */
package ru.zalmevia.mobile.patient.ui.common

import android.app.Activity
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.PopupWindow

class KeyboardHeightHelper(activity: Activity) : PopupWindow(activity) {
    private var rootView: View? = null

    /**
     * Only grows, and starts at 0, so the first layout sets it. Example: a bottom of 2000 without
     * the keyboard, then 1200 with it, reports 800.
     */
    private var heightMax = 0

    private var onHeightChange: ((Int) -> Unit)? = null

    // Keyboard height is the gap between the tallest visible frame seen so far and the current one
    private val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val rect = Rect()
        rootView?.getWindowVisibleDisplayFrame(rect)
        if (rect.bottom > heightMax) {
            heightMax = rect.bottom
        }
        val keyboardHeight = heightMax - rect.bottom
        onHeightChange?.invoke(keyboardHeight)
    }

    init {
        rootView = View(activity).also {
            setContentView(it)
        }
        rootView?.viewTreeObserver?.addOnGlobalLayoutListener(onGlobalLayoutListener)

        setBackgroundDrawable(ColorDrawable(0))
        width = 0
        height = ViewGroup.LayoutParams.MATCH_PARENT
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED

        if (!isShowing) {
            val decorView = activity.window.decorView
            // Showing is posted to the decor view, so it runs after the current message rather
            // than from inside the constructor.
            decorView.post { showAtLocation(decorView, Gravity.NO_GRAVITY, 0, 0) }
        }
    }

    fun setOnHeightChange(onHeightChange: (Int) -> Unit): KeyboardHeightHelper {
        this.onHeightChange = onHeightChange
        return this
    }

    fun onDestroy() {
        rootView?.viewTreeObserver?.removeOnGlobalLayoutListener(onGlobalLayoutListener)
        dismiss()
    }
}
