/*
 * Handles logout and switching the active user profile. Logout cancels notifications and the
 * launcher badge and asks the server to unregister the stored Firebase token. Then it clears local
 * profile and event data and opens the start screen, whether that call succeeds, fails, or no
 * token is stored. Switching sets the new profile id and parks the access token in a static field
 * while the profile is fetched. On failure or cancel it reverts the id and puts the parked token
 * back, so restoreToken is only meaningful after clearToken.
 */
package ru.zalmevia.mobile.patient.utils;

import android.app.NotificationManager;
import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.ActivityStart;
import ru.zalmevia.mobile.patient.ActivityWelcome;
import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.UserProfileResponse;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.bases.PSProfile;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.interfaces.IActionDone;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCacheHelper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;

public class PSLogoutHelper {

    public final static void doCancelAllNotificationsLogout(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Failures from cancelAll are printed and ignored, so the badge and token steps still run.
        try {
            notificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ShortcutBadger.removeCount(context);
        doDeleteFireBaseTokenOnServer(context);
    }

    private final static void doDeleteFireBaseTokenOnServer(final Context context) {
        String oldToken = PSPreferences.getCurrentFirebaseToken(context);
        // Without a stored token there is nothing to unregister, so cleanup runs at once. With a
        // token, cleanup waits for the server reply, whether it succeeds or fails.
        if (oldToken != null) {
            CifromedAPI.getInstance(context).UserProfile().DeleteDevicePatient(oldToken, new OnRequestComplete() {
                @Override
                public void OnSuccess(RHSResponseObject response) {
                    super.OnSuccess(response);
                    doClearFieldsAndStartLoginActivity(context);
                }
                @Override
                public void OnFail(RHSResponseObject response, String message) {
                    doClearFieldsAndStartLoginActivity(context);
                }
            });
        } else {
            doClearFieldsAndStartLoginActivity(context);

        }
    }


    public final static void doClearFieldsAndStartLoginActivity(Context context) {
        ShortcutBadger.removeCount(context);
        ActivityStart.showActivity(context);
        PSProfile.clearFields(context);
        PSPreferences.setPreferenceKeyFamilyClear(context);
        ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSPreferences.clearEventsTableLastModified(context);
        PSCacheHelper.clearEventsAsync(context);
    }

    /**
     * Holds the access token removed by the latest clearToken, in one static slot shared by every
     * caller.
     */
    private static String mTempToken;

    /**
     * Shorthand for switching with no welcome screen, no callback and progress shown.
     */
    public static void changeProfile(final Context context , long activeProfile)
    {
        changeProfile(context, activeProfile, false, null, true);

    }


    public static void changeProfile(final Context context , long activeProfile, final boolean isOpenWelcome, final IActionDone actionDone, final boolean isShowProgress)
    {
        if(actionDone != null)
            actionDone.onStart();
        // The active profile and a blanked access token are set before the request; the failure
        // and cancel handlers undo both.
        RHSConfiguration.setActiveProfile(activeProfile);
        clearToken(context);
        PSProfile.getPreferenceAvatarUrl(context);

        CifromedAPI.getInstance(context).UserProfile().GetUserProfile(new OnRequestEntityComplete<UserProfileResponse>() {
            @Override
            public void OnStart(RHSResponseObject response, AsyncTaskBase asyncTask) {
                super.OnStart(response, asyncTask, false);
            }

            @Override
            public void OnSuccess(RHSResponseObject response, UserProfileResponse model) {
                super.OnSuccess(response, model);

                try {
                    // The PSProfile instance is not kept, so only what its constructor does with
                    // the profile JSON has any effect. The stored token is then flagged as having
                    // a saved profile.
                    JSONObject profileObject = new JSONObject(model.toJson());

                    new PSProfile(context, profileObject);

                    Token token = PSPreferences.getToken(context);

                    token.isSavedProfile = true;
                    PSPreferences.setToken(context, token);

                    ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSPreferences.clearEventsTableLastModified(context);
                    PSCacheHelper.clearEventsAsync(context);

                    // The welcome screen gets the fetched first name. actionDone reports true only
                    // after every step above has finished without a JSONException.
                    if (isOpenWelcome) {
                        ActivityWelcome.showActivity(context, model.FirstName);
                    }
                    if (actionDone != null)
                        actionDone.onComplete(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (actionDone != null)
                        actionDone.onComplete(false);
                }
            }

            @Override
            public void OnFail(RHSResponseObject response, String message) {
                super.OnFail(response, message);
                PSDialogUtils.doShowErrorFromResult(context, message);

                // Reverts the active profile to the id read by new PSProfile(context) and restores
                // the parked token, undoing the two changes made before the request.
                RHSConfiguration.setActiveProfile(new PSProfile(context).mId);
                PSLogoutHelper.restoreToken(context);
                if (actionDone != null)
                    actionDone.onComplete(false);
            }

            @Override
            public void OnResponseReceived(RHSResponseObject response) {
                // The base response handling runs only when isShowProgress is true, so a silent
                // switch skips it.
                if (isShowProgress)
                    super.OnResponseReceived(response);
            }

            @Override
            public void OnCancel(RHSResponseObject response, AsyncTaskBase asyncTask) {
                super.OnCancel(response, asyncTask);
                RHSConfiguration.setActiveProfile(new PSProfile(context).mId);
                PSLogoutHelper.restoreToken(context);
                if (actionDone != null)
                    actionDone.onComplete(false);
            }
        });
    }

    /**
     * Must not run twice before restoreToken: the second call would park the already emptied
     * access_token in place of the real one.
     */
    public static void clearToken(Context context)
    {
        Token token = PSPreferences.getToken(context);
        mTempToken = token.access_token;
        token.access_token = "";
        PSPreferences.setToken(context, token);
    }

    /**
     * Writes back whatever mTempToken holds; if clearToken has not run in this process, that value
     * is null.
     */
    public static void restoreToken(Context context)
    {
        Token token = PSPreferences.getToken(context);
        token.access_token = mTempToken;
        PSPreferences.setToken(context, token);
    }
}
