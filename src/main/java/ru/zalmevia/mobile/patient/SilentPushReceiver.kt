/*
 * Declares a broadcast receiver whose onReceive takes the context and intent and returns without
 * acting on either.
 */
package ru.zalmevia.mobile.patient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SilentPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
    }
}
