/*
 * Main tab activity. Its static helpers build the launch intent in three ways: plain, as a fresh
 * task that clears any existing one, or reusing a running instance by clearing the activities
 * above it. onCreate sets up the tab bar for MAIN and starts the profile switch check. Its outcome
 * arrives in doOnProfileChange or doOnProfileChangeFail, and both end by showing a new
 * FragmentStartScreen.
 */
package ru.zalmevia.mobile.patient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ru.zalmevia.mobile.patient.main.FragmentStartScreen;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;

/**
 * Main tab: hosts FragmentStartScreen. A push intent may carry PROFILE_ID_EXTRA, and the profile
 * is switched before the screen is shown.
 */
public class ActivityMain extends BaseTabBarActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, ActivityMain.class);
    }

    public static Intent createIntentNewTask(Context context) {
        Intent intent = createIntent(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    public static void showActivity(Context context) {
        Intent intent = createIntent(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initTabBar(MAIN);
        // onCreate shows no fragment itself; the start screen comes only from one of the profile
        // callbacks below.
        checkSwitchProfileIfNeededOnCreate();
    }

    @Override
    void doOnProfileChange() {
        showFragment(FragmentStartScreen.newInstance());
    }

    @Override
    void doOnProfileChangeFail(String error) {
        // The error dialog is shown, but the start screen still loads, so the tab gets its content
        // either way.
        PSDialogUtils.doShowErrorFromResult(this, error);
        showFragment(FragmentStartScreen.newInstance());
    }

    /**
     * ActivityPrimaryData, started by FragmentStartScreen with request code 7, reports a new family
     * member; the family bar scrolls to it on the next reload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7 && resultCode == Activity.RESULT_OK && data != null
                && data.getBooleanExtra("EXTRA_SCROLL_TO_NEW_MEMBER", false)) {
            // Only a start screen currently in the fragment frame gets the flag; any other
            // fragment there ignores the result.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frameLayoutFragments);
            if (fragment instanceof FragmentStartScreen) {
                ((FragmentStartScreen) fragment).setScrollToLastAdded(true);
            }
        }
    }
}
