/*
 * Dismisses the call notification when a broadcast carries its id in the "notificationId" extra;
 * any other id, or a missing extra read as 0, is ignored.
 */
package ru.zalmevia.mobile.webrtc.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationBroadcastReceiver  extends BroadcastReceiver {

    /**
     * The call notification must be posted under this id for this receiver to cancel it.
     */
    public static final int CALL_NOTIFICATION_ID = 101;

    private static final String TAG = "NotificationBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        int notificationId = intent.getIntExtra("notificationId", 0);

        if (CALL_NOTIFICATION_ID == notificationId) {

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(notificationId);
        }
    }
}
