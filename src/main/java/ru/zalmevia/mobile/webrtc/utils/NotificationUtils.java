/*
 * Registers two notification channels with the system as soon as it is constructed: a
 * default-importance push channel and a high-importance call channel. Both ids are derived from
 * the prefix passed in. The NotificationManager is fetched on first use and reused after that.
 */
package ru.zalmevia.mobile.webrtc.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;

public class NotificationUtils extends ContextWrapper {
    private NotificationManager mManager;
    public static final String CHANNEL_NAME = "Notification";
    public String CHANNEL_ID;
    public static final String CHANNEL_CALL_DESC = "Acme call channel";
    public static final String CHANNEL_CALL_NAME = "Call";
    /**
     * Static but assigned in every constructor, so the prefix of the latest instance applies to
     * all readers.
     */
    public static String CHANNEL_CALL_ID;

    public NotificationUtils(Context base, String channelId) {
        super(base);
        // With the prefix "app", the ids become "app.PUSH" and "app.CALL".
        CHANNEL_ID = channelId + ".PUSH";
        CHANNEL_CALL_ID = channelId + ".CALL";
        createChannels();
    }

    // Create channel to show notifications.

    public void createChannels() {
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        this.getManager().createNotificationChannel(notificationChannel);

        // Created with high importance and vibration, but without the light and lock-screen
        // settings of the push channel.
        NotificationChannel callNotificationChannel = new NotificationChannel(CHANNEL_CALL_ID, CHANNEL_CALL_NAME, NotificationManager.IMPORTANCE_HIGH);
        callNotificationChannel.setDescription(CHANNEL_CALL_DESC);
        callNotificationChannel.enableVibration(true);

        this.getManager().createNotificationChannel(callNotificationChannel);
    }

    private NotificationManager getManager() {
        if(mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return mManager;
    }
}
