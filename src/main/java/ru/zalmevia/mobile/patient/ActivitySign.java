/*
 * Covers every way into the app short of a stored session. The buttons open the login,
 * registration or password recovery forms, or start ESIA sign-in in a separate activity. The forms
 * report back through the two listener interfaces, and each success path stores a token and then
 * calls loadProfile. That method first registers for pushes, then fetches the profile and routes
 * to the welcome, primary data or main screen. mMode is read once in onCreate and decides both
 * whether loading starts at once and where loadProfile goes afterwards.
 */
package ru.zalmevia.mobile.patient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.FamilyProfileInfo;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.UserProfileResponse;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.bases.PSProfile;
import ru.zalmevia.mobile.patient.login.EsiaAuthActivity;
import ru.zalmevia.mobile.patient.login.FragmentLogin;
import ru.zalmevia.mobile.patient.login.FragmentPatientAccount;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent;

/**
 * Sign in screen: opens on the login, registration, password recovery and ESIA buttons; closing a
 * form shows them again. The forms are shown in R.id.frameLayoutFragments over the buttons.
 */
public class ActivitySign extends BaseActivity implements FragmentLogin.AccountActionListener,
        FragmentPatientAccount.AccountActionListener {

    /**
     * In the default mode nothing is loaded until a form or ESIA finishes.
     */
    public static final int MODE_START = 0;
    /**
     * EsiaAuthActivity has already stored the token: the profile is loaded and the main screen
     * opened.
     */
    public static final int MODE_ESIA_SIGNED_IN = 39;
    private static final String MODE_EXTRA = "ACTIVITY_MODE";

    private int mMode;
    private View mButtonsLayout;
    private View mFragmentsLayout;

    public static void showActivity(Context context, int mode) {
        Intent intent = new Intent(context, ActivitySign.class);
        intent.putExtra(MODE_EXTRA, mode);
        // Starting as a new, cleared task makes this the only activity, so back from the buttons
        // leaves the app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);

        // A missing extra means MODE_START.
        mMode = getIntent().getIntExtra(MODE_EXTRA, MODE_START);
        mButtonsLayout = findViewById(R.id.sign_buttons);
        mFragmentsLayout = findViewById(R.id.frameLayoutFragments);

        findViewById(R.id.button_login).setOnClickListener(v -> {
            PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.LOGIN_BUTTON);
            showForm(FragmentLogin.getInstance(this));
        });
        findViewById(R.id.button_register).setOnClickListener(v -> {
            PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.REGISTER_BUTTON);
            showForm(FragmentPatientAccount.newInstance(FragmentPatientAccount.Mode.SIGNUP, this));
        });
        findViewById(R.id.button_forgot_password).setOnClickListener(v -> {
            PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.PASSWORD_RECOVERY);
            showForm(FragmentPatientAccount.newInstance(FragmentPatientAccount.Mode.FORGOT_PASS, this));
        });

        View esiaButton = findViewById(R.id.button_esia);
        // When the application turns ESIA off, the button is hidden and no listener is set.
        if (PSApplication.getInstance().isUseEsiaLogin()) {
            esiaButton.setVisibility(View.VISIBLE);
            esiaButton.setOnClickListener(v -> {
                PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.LOGIN_GOSUSLUGI_BUTTON);
                startActivity(EsiaAuthActivity.Companion.createIntent(this));
            });
        } else {
            esiaButton.setVisibility(View.GONE);
        }

        // In ESIA mode the profile load starts immediately, with no form involved.
        if (mMode == MODE_ESIA_SIGNED_IN) {
            loadProfile();
        }
    }

    private void showForm(Fragment fragment) {
        // Hiding the buttons and showing the frame is the state that onBackPressed checks to
        // decide whether back closes a form.
        mButtonsLayout.setVisibility(View.GONE);
        mFragmentsLayout.setVisibility(View.VISIBLE);
        showFragment(fragment);
    }

    /**
     * Login and sign-up both end here: the profile is loaded, and a new user's empty one opens the
     * primary data screen.
     */
    @Override
    public void onActionDone() {
        // The form leaves its token in RHSConfiguration; it is copied to preferences before
        // loadProfile reads it back from there.
        PSPreferences.setToken(this, RHSConfiguration.getToken());
        loadProfile();
    }

    /**
     * Password recovery is done: signs in with the login and the new password.
     */
    @Override
    public void onChangePasswordDone(String password, String id) {
        CifromedAPI.getInstance(this).Auth().Token(id, password, new OnRequestEntityComplete<Token>() {
            @Override
            public void OnSuccess(RHSResponseObject response, Token entity) {
                super.OnSuccess(response, entity);
                // Unlike onActionDone, the token is taken straight from this response, not from
                // RHSConfiguration.
                PSPreferences.setToken(ActivitySign.this, entity);
                loadProfile();
            }

            @Override
            public void OnFail(RHSResponseObject response, String error) {
                super.OnFail(response, error);
                // On failure the error is shown and the form is closed, which returns the user to
                // the buttons.
                PSDialogUtils.doShowErrorFromResult(ActivitySign.this, error);
                onExit();
            }
        });
    }

    @Override
    public void onExit() {
        // The account pages live in this activity's fragment manager too, so every fragment goes.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Every fragment is removed in one transaction. Committing with state loss allowed keeps
        // this from throwing if it runs after the state has been saved, such as from a late
        // network callback.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            transaction.remove(fragment);
        }
        transaction.commitAllowingStateLoss();
        mFragmentsLayout.setVisibility(View.GONE);
        mButtonsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open form; only when the buttons are showing does it leave the
        // activity.
        if (mFragmentsLayout.getVisibility() == View.VISIBLE) {
            onExit();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stores the signed in profile and marks the token as having one when the primary data is
     * filled; otherwise the primary data screen is opened.
     */
    private void loadProfile() {
        // registerForPushes starts its own requests, and the profile request below is sent without
        // waiting for them.
        registerForPushes();
        CifromedAPI.getInstance(this).UserProfile().GetUserProfile(new OnRequestEntityComplete<UserProfileResponse>() {
            @Override
            public void OnSuccess(RHSResponseObject response, UserProfileResponse model) {
                super.OnSuccess(response, model);
                try {
                    // Constructing PSProfile with this context and JSON is the whole storing step;
                    // a JSON error is only logged and the flow continues.
                    new PSProfile(ActivitySign.this, new JSONObject(model.toJson()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // ESIA sign-in goes straight to the main screen in a new task. It skips the
                // saved-profile flag and the welcome and primary data screens.
                if (mMode == MODE_ESIA_SIGNED_IN) {
                    startActivity(ActivityMain.createIntentNewTask(ActivitySign.this));
                    return;
                }
                // The stored token is read, its isSavedProfile is set from whether the stored
                // profile has data, and it is written back. ActivityStart reads this flag on the
                // next launch to skip sign in.
                Token token = PSPreferences.getToken(ActivitySign.this);
                token.isSavedProfile = !PSProfile.isProfileEmpty(ActivitySign.this);
                PSPreferences.setToken(ActivitySign.this, token);
                if (token.isSavedProfile) {
                    ActivityWelcome.showActivity(ActivitySign.this, model.FirstName);
                } else {
                    ActivityPrimaryData.showActivity(ActivitySign.this);
                }
            }

            @Override
            public void OnFail(RHSResponseObject response, String error) {
                super.OnFail(response, error);
                // On failure only the error is shown; the token stays stored and the user stays on
                // this screen.
                PSDialogUtils.doShowErrorFromResult(ActivitySign.this, error);
            }
        });
    }

    /**
     * Logout's mirror, on every sign-in: the stored push token, once Firebase has given one, is
     * registered as onNewToken does, and the family's profile ids that pushes are checked against are
     * stored as ActivityPrimaryData does.
     */
    private void registerForPushes() {
        String firebaseToken = PSPreferences.getCurrentFirebaseToken(this);
        if (!TextUtils.isEmpty(firebaseToken)) {
            // The push token is sent only when one is stored, and the null callback means its
            // result is not handled.
            CifromedAPI.getInstance(this).UserProfile().Devices(firebaseToken, "patientApp",
                    PSApplication.getInstance().getClientPlatform(), null);
        }
        CifromedAPI.getInstance(this).UserProfile().GetFamilyProfiles(new OnRequestCollectionComplete<FamilyProfileInfo>() {
            @Override
            public void OnSuccess(RHSResponseObject result, ArrayList<FamilyProfileInfo> items) {
                ArrayList<String> ids = new ArrayList<>();
                // Every family profile id is stored as a string. Only OnSuccess is overridden
                // here, so nothing here changes the stored ids on failure.
                for (FamilyProfileInfo info : items) ids.add(info.ProfileId.toString());
                PSPreferences.setPreferenceKeyFamily(ActivitySign.this, ids);
            }
        });
    }
}
