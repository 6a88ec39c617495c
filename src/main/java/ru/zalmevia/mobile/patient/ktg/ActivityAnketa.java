/*
 * Opens a questionnaire screen and hosts a FragmentAnketa in one of four modes chosen by boolean
 * intent extras. The static launchers put the questionnaire id and flags into an Intent and start
 * the activity for result. onCreate reads them back, builds the fragment in view mode or edit
 * mode, and prepares a single bottom-bar button. That button either saves and closes once the
 * fragment reports answers, simply closes, or toggles whether answered questions are shown. The
 * fragment reports to the activity through its answer and update listeners, and the activity
 * records the latest state in fields that the button handler reads.
 */
package ru.zalmevia.mobile.patient.ktg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import ru.zalmevia.mobile.patient.BaseActivity;
import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.fragments.FragmentAnketa;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBar;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBarItem;

public class ActivityAnketa extends BaseActivity {
    private static final String EXTRA_USER_ANKETA_ID = "USER_ANKETA_ID";
    private static final String EXTRA_SHOW_ONLY_PREGNANT = "EXTRA_SHOW_ONLY_PREGNANT";
    private static final String EXTRA_SHOW_HEADER = "EXTRA_SHOW_HEADER";
    private static final String EXTRA_SHOW_IN_VIEW_MODE = "EXTRA_SHOW_IN_VIEW_MODE";
    private static final String EXTRA_SHOW_SAVE_BUTTON = "EXTRA_SHOW_SAVE_BUTTON";

    private FragmentAnketa mFragmentAnketa;

    private boolean mAnswersValid;
    private PSTabBarItem mPsTabBarItem;
    /**
     * Starts true to match the "hide" title and icon the toggle button is created with; each
     * toggle click flips it.
     */
    private boolean mShowAnsweredQuestions = true;
    /**
     * Kept current by the fragment's update listener; while it is true and the answers are valid,
     * the save click does not close the screen.
     */
    private boolean mUpdateInProgress;

    /**
     * Shortcut for the ordinary editing mode with every optional flag false.
     */
    public static void showActivity(Activity activity, long userAnketaId) {
        showActivity(activity, userAnketaId, false);
    }

    public static void showActivity(Activity activity, long userAnketaId, boolean showOnlyPregnant) {
        showActivity(activity, userAnketaId, showOnlyPregnant, false, false);
    }

    public static void showActivity(Activity activity, long userAnketaId, boolean showOnlyPregnant, boolean showHeader,
            boolean showSaveButton) {
        Intent intent = new Intent(activity, ActivityAnketa.class);
        intent.putExtra(EXTRA_USER_ANKETA_ID, userAnketaId);
        intent.putExtra(EXTRA_SHOW_ONLY_PREGNANT, showOnlyPregnant);
        intent.putExtra(EXTRA_SHOW_HEADER, showHeader);
        intent.putExtra(EXTRA_SHOW_SAVE_BUTTON, showSaveButton);
        // The caller receives the result under request code 5 in its onActivityResult.
        activity.startActivityForResult(intent, 5);
    }

    /**
     * Only the id and the view flag are sent, so onCreate reads the other three flags as false.
     */
    public static void showActivityInViewMode(Activity activity, long userAnketaId) {
        Intent intent = new Intent(activity, ActivityAnketa.class);
        intent.putExtra(EXTRA_USER_ANKETA_ID, userAnketaId);
        intent.putExtra(EXTRA_SHOW_IN_VIEW_MODE, true);
        activity.startActivityForResult(intent, 5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anketa);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        PSTabBar bottomBar = findViewById(R.id.tab_bar);

        Intent intent = getIntent();
        // A missing id reads as 0.
        long userAnketaId = intent.getLongExtra(EXTRA_USER_ANKETA_ID, 0);
        boolean showOnlyPregnant = intent.getBooleanExtra(EXTRA_SHOW_ONLY_PREGNANT, false);
        boolean showHeader = intent.getBooleanExtra(EXTRA_SHOW_HEADER, false);
        boolean showSaveButton = intent.getBooleanExtra(EXTRA_SHOW_SAVE_BUTTON, false);
        boolean showInViewMode = intent.getBooleanExtra(EXTRA_SHOW_IN_VIEW_MODE, false);

        // View mode wins over the other flags for choosing the fragment factory. The button below
        // is still built from showOnlyPregnant and showSaveButton, but it is never attached.
        if (showInViewMode) {
            mFragmentAnketa = FragmentAnketa.newInstanceInViewMode(userAnketaId);
        } else {
            mFragmentAnketa = FragmentAnketa.newInstance(userAnketaId, showOnlyPregnant, showHeader);
        }
        View.OnClickListener onClickListener;
        if (showOnlyPregnant) {
            mPsTabBarItem = new PSTabBarItem(this, getString(R.string.emk_allergy_action_save), R.drawable.ic_checked_tapbar);
            // The check is posted to the main looper rather than run at once, so the flags are
            // read after any messages already queued on the main thread.
            onClickListener = v -> new Handler(Looper.getMainLooper()).post(() -> {
                // With invalid or missing answers the screen closes at once. With valid answers it
                // closes only when no update is running, so a click during an update is ignored.
                if (mAnswersValid) {
                    if (!mUpdateInProgress) {
                        finish();
                    }
                } else {
                    finish();
                }
            });
            // Stays disabled until the fragment first reports that answers were given.
            mPsTabBarItem.disable();
            mFragmentAnketa.setOnFragmentAnketaListener((answersGiven, answersValid) -> {
                // Valid only when answers exist and pass validation. For example, given=true and
                // valid=false enables the button, but a click then closes without waiting for
                // updates.
                mAnswersValid = answersGiven && answersValid;
                if (answersGiven) {
                    mPsTabBarItem.enable();
                } else {
                    mPsTabBarItem.disable();
                }
            });
            mFragmentAnketa.setUpdateInProcessListener(updateInProgress -> mUpdateInProgress = updateInProgress);
        } else {
            if (showSaveButton) {
                setTitle(R.string.anketa_ktg);
                mPsTabBarItem = new PSTabBarItem(this, getString(R.string.emk_allergy_action_save), R.drawable.ic_checked_tapbar);

                onClickListener = v -> finish();
            } else {
                mPsTabBarItem = new PSTabBarItem(this, getString(R.string.menu_anketa_hide), R.drawable.ic_hide_nav);
                // The icon and title show the action the next click will perform. Starting from
                // true, one click shows the "visible" icon and the "show" title, then passes false
                // to the fragment.
                onClickListener = v -> {
                    mPsTabBarItem.setIcon(mShowAnsweredQuestions ? R.drawable.ic_visible_nav : R.drawable.ic_hide_nav);
                    mPsTabBarItem.setTitle(
                            getString(mShowAnsweredQuestions ? R.string.menu_anketa_show : R.string.menu_anketa_hide));
                    // The assignment inside the call flips the field and passes its new value in
                    // one step.
                    mFragmentAnketa.showAnsweredQuestions(mShowAnsweredQuestions = !mShowAnsweredQuestions);
                };
            }
        }
        // In view mode the bar is hidden and the prepared button gets neither a listener nor a
        // place in the bar.
        if (showInViewMode) {
            setTitle(R.string.anketa_ktg);
            bottomBar.setVisibility(View.GONE);
        } else {
            mPsTabBarItem.setOnClickListener(onClickListener);
            bottomBar.addButton(mPsTabBarItem);
        }

        showFragment(mFragmentAnketa);

        // Set once before any interaction and not changed anywhere in this class, so every way of
        // closing reports RESULT_OK.
        setResult(Activity.RESULT_OK);
    }
}
