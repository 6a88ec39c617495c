/*
 * Logs each throwable this RxJava consumer receives at error level, including its stack trace.
 */
package ru.zalmevia.mobile.patient.createrequest

import android.util.Log
import io.reactivex.functions.Consumer

internal object CreateRequestErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.e(CreateRequestActivity.TAG, e.message, e)
    }
}
