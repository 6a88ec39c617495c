/*
 * Runs once per launch and does not stay on screen. It records the launch analytics, picks the
 * route from stored preferences, starts the next activity and finishes itself.
 */
package ru.zalmevia.mobile.patient;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.services.NotificationUtils;
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent;

/**
 * Launcher. Opens the main screen when a token with a saved profile is stored, otherwise the sign
 * in screen.
 */
public class ActivityStart extends BaseActivity {

    public static void showActivity(Context context) {
        Intent intent = new Intent(context, ActivityStart.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new NotificationUtils(this);
        }

        PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.APP_LAUNCH);
        // The first-launch event is sent only once, because the flag is set right after it and
        // later launches skip it.
        if (PSPreferences.getFirstLaunched(this)) {
            PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.APP_FIRST_LAUNCH);
            PSPreferences.setFirstLaunched(this);
        }

        String token = PSPreferences.getAuthToken(this);
        // A token that is empty or the literal text "null" counts as no session. Even a real token
        // also needs isSavedProfile, which ActivitySign sets once the primary data is filled.
        if (!token.isEmpty() && !token.equalsIgnoreCase("null") && PSPreferences.getToken(this).isSavedProfile) {
            startActivity(ActivityMain.createIntent(this));
        } else {
            ActivitySign.showActivity(this, ActivitySign.MODE_START);
        }
        // Finishing here keeps this launcher out of the back stack when the main screen is opened.
        finish();
    }
}
