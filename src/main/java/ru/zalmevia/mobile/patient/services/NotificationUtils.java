package ru.zalmevia.mobile.patient.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;

/**
 * Registers both notification channels as soon as an instance is built, so construct it before
 * posting to either channel ID.
 */
public class NotificationUtils extends ContextWrapper {
    @SuppressLint("InlinedApi")
    public static final String CHANNEL_ID = "ru.medotrade.mobile.patientdoctis.PUSH";
    public static final String CHANNEL_NAME = "Notification";
    @SuppressLint("InlinedApi")
    public static final String CHANNEL_CALL_ID = "ru.medotrade.mobile.patientdoctis.CALL";
    public static final String CHANNEL_CALL_NAME = "Call";
    public static final String CHANNEL_CALL_DESC = "Doctis call channel";

    private NotificationManager mManager;

    @SuppressLint("InlinedApi")
    public NotificationUtils(Context context) {
        super(context);
        createChannels();
    }

    @TargetApi(26)
    public void createChannels() {
        // create android channel
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        // Sets whether notifications posted to this channel should display notification lights
        notificationChannel.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        notificationChannel.enableVibration(true);
        // Sets the notification light color for notifications posted to this channel
        notificationChannel.setLightColor(Color.GREEN);
        // Sets whether notifications posted to this channel appear on the lockscreen or not
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Creating a channel whose ID already exists does not reapply importance, lights or
        // vibration. Only the name and description are updated.
        getManager().createNotificationChannel(notificationChannel);

        // Call
        NotificationChannel callNotificationChannel = new NotificationChannel(CHANNEL_CALL_ID, CHANNEL_CALL_NAME,
                NotificationManager.IMPORTANCE_HIGH);
        callNotificationChannel.setDescription(CHANNEL_CALL_DESC);
        callNotificationChannel.enableVibration(true);
        getManager().createNotificationChannel(callNotificationChannel);
    }

    /**
     * Looked up once and cached for both channel registrations.
     */
    private NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;

    }
}
