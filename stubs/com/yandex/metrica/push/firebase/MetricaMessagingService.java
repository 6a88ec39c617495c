// Stand-in for AppMetrica Push SDK's MetricaMessagingService: processPush does nothing, as no push analytics service is reachable here.
package com.yandex.metrica.push.firebase;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

public class MetricaMessagingService {

    public void processPush(Context context, RemoteMessage message) {
    }
}
