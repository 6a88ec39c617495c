/*
 * Logs every event through Timber, then sends its value string to YandexMetrica only when the
 * build flag ANALYTICS_ENABLED is on. Params, if given, are passed along unchanged with the event.
 */
package ru.zalmevia.mobile.patient.ui.common

import com.yandex.metrica.YandexMetrica
import ru.zalmevia.mobile.patient.BuildConfig
import timber.log.Timber

class AnalyticsHelper {
    fun dispatchEvent(event: AnalyticsEvent) {
        Timber.d("dispatched event: ${event.value}")
        if (BuildConfig.ANALYTICS_ENABLED) {
            YandexMetrica.reportEvent(event.value)
        }
    }

    fun dispatchEventWithParams(event: AnalyticsEvent, params: Map<String, Any>) {
        Timber.d("dispatched event: ${event.value}, params = $params")
        if (BuildConfig.ANALYTICS_ENABLED) {
            YandexMetrica.reportEvent(event.value, params)
        }
    }
}
