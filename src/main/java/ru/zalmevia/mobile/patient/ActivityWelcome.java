/*
 * Shows the greeting with the first name the caller passed in, then after a fixed delay starts
 * onboarding with the same name in a new task. The delayed start is posted to mHandler, and
 * onDestroy drops it so that leaving the screen early cancels the hand-off.
 */
package ru.zalmevia.mobile.patient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import ru.zalmevia.mobile.patient.constants.PSConstantsApplication;
import ru.zalmevia.mobile.patient.onboarding.OnBoardingActivity;
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent;

/**
 * Greets the signed in user by name for WELCOME_SCREEN_TIMEOUT, then starts the onboarding, which
 * ends on the main screen.
 */
public class ActivityWelcome extends BaseActivity {

    private static final String EXTRA_FIRST_NAME = "EXTRA_FIRST_NAME";

    private final Handler mHandler = new Handler();
    private String mFirstName;

    public static void showActivity(Context context, String firstName) {
        Intent intent = new Intent(context, ActivityWelcome.class);
        intent.putExtra(EXTRA_FIRST_NAME, firstName);
        // As a new, cleared task, the sign in screen behind it is gone, so back cannot return to
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        mFirstName = getIntent().getStringExtra(EXTRA_FIRST_NAME);

        TextView welcomeText = findViewById(R.id.welcome_text);
        welcomeText.setText(getString(R.string.activity_welcome_greeting, mFirstName));

        PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.WELCOME_SCREEN);

        // The name is kept in a field so the delayed start can pass it on to onboarding after
        // onCreate has returned.
        mHandler.postDelayed(() -> {
            startActivity(OnBoardingActivity.createStartIntentNewTask(this, mFirstName));
        }, PSConstantsApplication.WELCOME_SCREEN_TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        // Removing every pending callback keeps the delayed start from firing after the activity
        // is gone, such as when the user backs out during the greeting.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
