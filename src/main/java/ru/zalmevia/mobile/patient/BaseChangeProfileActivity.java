/*
 * Switches the active family profile at creation time when the launch intent names, through
 * PROFILE_ID_EXTRA, a profile different from the stored one. A switch sets a flag, makes the new
 * id active, clears the stored profile and token, blocks touches and fetches the profile from the
 * server. Success stores the fetched profile and calls doOnProfileChange. Failure restores the
 * token and the previous profile id and calls doOnProfileChangeFail. While the flag is set, back
 * presses show a toast instead of leaving.
 */
package ru.zalmevia.mobile.patient;

import android.view.WindowManager;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.UserProfileResponse;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.bases.PSProfile;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.interfaces.IActionDone;
import ru.zalmevia.mobile.patient.utils.PSLogoutHelper;

/**
 * Передача параметров смены профиля
 */
public class BaseChangeProfileActivity extends BaseActivity {
    public boolean isProfileSwitching() {
        return mIsProfileSwitching;
    }

    /**
     * True from the start of a switch until the profile request finishes; the callbacks of
     * mActionDoneSwapAndFinish also clear it.
     */
    protected boolean mIsProfileSwitching = false;

    /**
     * Both callbacks clear the switching flag; onComplete then finishes this activity whatever the
     * value of success.
     */
    protected IActionDone mActionDoneSwapAndFinish = new IActionDone() {
        @Override
        public void onComplete(boolean success) {
            mIsProfileSwitching = false;
            finish();
        }

        @Override
        public void onStart() {
            mIsProfileSwitching = false;
        }
    };

    private void swapFamilyProfile(boolean isProfileSwiping, long SwapUserID, final IActionDone iActionDone) {
        if(isProfileSwiping && SwapUserID > 0) {
            PSLogoutHelper.changeProfile(this, SwapUserID, false, iActionDone, true);
        } else
            onBackPressed();
    }

    /**
     * Example: with stored profile 5, an extra of 7 starts a switch, while an extra of 5, a
     * missing extra (-1) or no extras at all call doOnProfileChange at once with no request.
     */
    protected void checkSwitchProfileIfNeededOnCreate() {
        // Read before anything is cleared, so that the failure path can restore profile.mId.
        final PSProfile profile = new PSProfile(this);
        if (getIntent().getExtras() != null) {
            long profileID = getIntent().getLongExtra(PROFILE_ID_EXTRA, -1);
            if (profileID != -1 && profileID != profile.mId) {
                mIsProfileSwitching = true;
                // set current profile id
                RHSConfiguration.setActiveProfile(profileID);
                // remove profile data
                PSProfile.clearProfile(this);
                // remove access token
                PSLogoutHelper.clearToken(this);
                // disable user touches
                doDisableTouches();
                // request user data
                CifromedAPI.getInstance(this)
                        .UserProfile()
                        .GetUserProfile(new OnRequestEntityComplete<UserProfileResponse>() {
                            @Override
                            public void OnSuccess(RHSResponseObject response, UserProfileResponse result) {
                                super.OnSuccess(response, result);
                                // Touches are re-enabled before parsing, so a parse failure still
                                // leaves the window usable.
                                mIsProfileSwitching = false;
                                // enable user touches
                                doEnableTouches();
                                JSONObject profileJson = null;
                                // If the JSON cannot be parsed, doOnProfileChangeFail runs.
                                try {
                                    profileJson = new JSONObject(result.toJson());
                                    // Called only for its effect; the new PSProfile instance is
                                    // not kept.
                                    new PSProfile(BaseChangeProfileActivity.this, profileJson);
                                    BaseChangeProfileActivity.this.doOnProfileChange();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    BaseChangeProfileActivity.this.doOnProfileChangeFail(e.getMessage());
                                }
                            }

                            @Override
                            public void OnFail(RHSResponseObject response, String error) {
                                super.OnFail(response, error);
                                mIsProfileSwitching = false;
                                // enable user touches
                                doEnableTouches();
                                // recover user token
                                PSLogoutHelper.restoreToken(BaseChangeProfileActivity.this);
                                // restore profile id
                                RHSConfiguration.setActiveProfile(profile.mId);
                                // The failure path resets both the active-profile configuration
                                // and the stored preference id to the previous profile.
                                PSProfile.setPreferenceProfileId(BaseChangeProfileActivity.this, profile.mId);
                                BaseChangeProfileActivity.this.doOnProfileChangeFail(error);
                            }
                        });
            } else
                BaseChangeProfileActivity.this.doOnProfileChange();
        } else
            BaseChangeProfileActivity.this.doOnProfileChange();
    }

    void doOnProfileChange() {
    }

    void doOnProfileChangeFail(String error) {

    }

    public void doDisableTouches() {
        // FLAG_NOT_TOUCHABLE makes the window ignore all touches until doEnableTouches clears it,
        // which both request callbacks do.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public void doEnableTouches() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void onBackPressed() {
        // Leaving is blocked during a switch, because the old token and profile have already been
        // cleared and the request has not finished.
        if(mIsProfileSwitching) {
            Toast.makeText(this, R.string.video_calling_swap_in_progress, Toast.LENGTH_LONG).show();
        } else {
            super.onBackPressed();
        }
    }
}
