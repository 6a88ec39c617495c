// Stand-in for AppMetrica Push SDK's YandexMetricaPush: init does nothing, as no push analytics service is reachable here.
package com.yandex.metrica.push;

import android.content.Context;

public final class YandexMetricaPush {

    private YandexMetricaPush() {
    }

    public static void init(Context context) {
    }
}
