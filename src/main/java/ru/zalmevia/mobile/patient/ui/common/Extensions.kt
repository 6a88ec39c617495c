/*
 * Disposes a Disposable only when it isn't already disposed, so repeated calls do nothing.
 */
package ru.zalmevia.mobile.patient.ui.common

import io.reactivex.disposables.Disposable

fun Disposable.disposeSafe() {
    if (!isDisposed) {
        dispose()
    }
}
