/*
 * Base activity that registers itself with the application as the current activity while resumed,
 * refreshes server counters on every resume, and runs runtime-permission checks for calls and for
 * other features. A check first tests whether every permission is granted. It records whether any
 * permission would show a rationale, then either reports at once or asks the system. Denials go
 * through onRequestPermissionsResult. When the system will no longer prompt, a dialog can send the
 * user to this app's settings page, and onActivityResult checks again on return. Request code 1270
 * is the call permission request, 1271 the settings return for calls, and 1000–1999 the settings
 * return for other features; subclasses receive outcomes through onPermissionCallResult and
 * onPermissionResult.
 */
package ru.zalmevia.mobile.patient;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import me.leolin.shortcutbadger.ShortcutBadger;

import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Counters.CounterPatientModel;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSPickerDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.CheckPermissionsAction;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.constants.PSConstantsPermission;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.DeviceHelper;
import ru.zalmevia.mobile.webrtc.models.PSCallModel;
import ru.zalmevia.mobile.webrtc.ui.ActivityCall;

public class BaseActivity extends AppCompatActivity implements CheckPermissionsAction {
    /**
     * Intent extra key for a long profile id; BaseChangeProfileActivity reads it with -1 as the
     * "absent" default.
     */
    public static final String PROFILE_ID_EXTRA = "PROFILE_ID_EXTRA";
    private static final int ANIMATION_DURATION = 600;
    /**
     * Set in onCreate by casting the application context, and needed by onResume, onPause and
     * onDestroy, so it must not be used before onCreate.
     */
    protected PSApplication mApplication;
    /**
     * Built in onCreate, connected in onStart and disconnected in onStop, so its connected span
     * matches the visible lifecycle.
     */
    private GoogleApiClient client;
    /**
     * Call being prepared, stored by doCheckPermissionCall and read later by the async paths
     * (permission result 1270, settings return 1271, dialog cancel), so those paths assume a prior
     * doCheckPermissionCall.
     */
    private  PSCallModel mPsCallModel;
    /**
     * Snapshot taken just before a permission request: true if any permission in the list would
     * show a rationale at that moment. After a denial it is compared with the new rationale state
     * to tell a plain refusal from "don't ask again".
     */
    private boolean mShouldShowRequestPermissionRationale;

    /**
     * The launcher badge is only changed while an auth token exists; an empty token or the literal
     * text "null" counts as logged out.
     */
    public static void doSetIconCount(Context context, int count) {
        String token = PSPreferences.getAuthToken(context);
        if (!token.isEmpty() && !token.equalsIgnoreCase("null"))
            ShortcutBadger.applyCount(context, count);
    }

    /**
     * These setters write to the rhsbadgedcontrols PSPreferences, not to the bases.PSPreferences
     * used for the auth token.
     */
    public static void doSetFamilyNotificationsCount(Context context, int count) {
        ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSPreferences.setFamilyNotificationsCount(context, count);
    }

    public static void doSetHasUnreadedOpenedChat(Context context, boolean has) {
        ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSPreferences.setHasUnreadedOpenedChat(context, has);
    }

    public static void doSetHasUnreadedClosedChat(Context context, boolean has) {
        ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSPreferences.setHasUnreadedClosedChat(context, has);
    }

    public static void doSetHasUnreadedProtocol(Context context, boolean has) {
        ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSPreferences.setHasUnreadedProtocol(context, has);
    }

    public static void doSetHasUnreadedRequestInProgress(Context context, boolean has) {
        ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSPreferences.setHasUnreadedRequestInProgress(context, has);
    }

    public static void doSetHasUnreadedConsiliumCreated(Context context, boolean has) {
        ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSPreferences.setHasUnreadedConsiliumCreated(context, has);
    }

    public static void doSetRequestsCount(Context context, int count) {
        ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSPreferences.setRequestsCount(context, count);
    }

    public static void doSetWhiteAccentBackground(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            v.setBackgroundResource(R.drawable.selector_button_white_accent);
        } else {
            v.setBackgroundResource(R.drawable.selector_button_white_accent);
        }
    }

    @Override
    public void doCheckPermissionCall(PSCallModel psCallModel){
        doCheckPermissionCall(psCallModel, true);
    }

    /**
     * Uses the stored mPsCallModel rather than the parameter. Inside ActivityCall itself the
     * result is ignored; elsewhere a grant launches ActivityCall, directly for incoming calls and
     * for a result for outgoing ones, and a denial does nothing here.
     */
    protected void onPermissionCallResult(PSCallModel psCallModel, boolean granted){
        if(getClass().equals(ActivityCall.class)) {
            // do now nothing...
        } else {
            if (granted) {
                // The current access token is copied into the model before launch so the call
                // screen receives it with the call data.
                mPsCallModel.token = ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSPreferences.getToken(this).access_token;
                if (mPsCallModel.isIncoming)
                    ActivityCall.showActivity(this, mPsCallModel);
                else
                    ActivityCall.showActivityForResult(this, mPsCallModel);
            }
        }
    }

    @Override
    public void doCheckPermissionCall(PSCallModel psCallModel, boolean AllowRequest) {
        this.mPsCallModel = psCallModel;
        this.mPsCallModel.checkPermissions = false;
        boolean permissions = true;

        String[] permissionList;
        if(psCallModel.callType.equalsIgnoreCase("Video"))
            permissionList = PSConstantsPermission.getListPermissionsVideoCall();
        else
            permissionList = PSConstantsPermission.getListPermissionsAudioCall();

        // Stops at the first denied permission, so the flag is true only when every entry is
        // granted; an empty list leaves it true.
        for (String permission : permissionList) {
            permissions = (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);

            if(!permissions)
                break;
        }

        // Taken before the request, because after the system dialog the rationale state changes
        // and the comparison in onRequestPermissionsResult needs the earlier value.
        mShouldShowRequestPermissionRationale = false;
        for (String permission : permissionList) {
            mShouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

            if(mShouldShowRequestPermissionRationale)
                break;
        }

        if (permissions) {
            onPermissionCallResult(mPsCallModel, true);
        } else if(AllowRequest) {
            // requestPermissions exists from API 23; below that nothing is requested and no result
            // is reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(permissionList, 1270);
        } else {
            onPermissionCallResult(mPsCallModel, false);
        }
    }

    @Override
    public boolean doesHasPermission(String... permissions) {
        // Returns false at the first missing permission; with no arguments the loop is skipped and
        // the result is true.
        for (String permission : permissions) {
            if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return  false;
            }
        }
        return true;
    }

    @Override
    public void doCheckPermission(String permission, int request_code){
        doCheckPermission(new String[] { permission }, request_code, true);
    }

    @Override
    public void doCheckPermission(String[] permissions, int request_code) {
        doCheckPermission(permissions, request_code, true);
    }

    @Override
    public void doCheckPermission(String[] permissions, int request_code, boolean AllowRequest) {
        boolean has_permissions = true;

        for (String permission : permissions) {
            has_permissions = (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);

            if(!has_permissions  )
                break;
        }

        mShouldShowRequestPermissionRationale = false;
        for (String permission : permissions) {
            mShouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

            if(mShouldShowRequestPermissionRationale)
                break;
        }

        if (has_permissions) {
            onPermissionResult(request_code, true);
        } else if(AllowRequest) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(permissions, request_code);
        } else {
            onPermissionResult(request_code, false);
        }
    }

    @Override
    public void doCheckPermissionAgain(String[] permissions, int request_code, String msg) {
        boolean shouldShow = false;
        for (String permission : permissions) {
            shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if(shouldShow)
                break;
        }
        if(shouldShow) {
            // Пользователь запретил
            onPermissionResult(request_code, false);
        } else if(!mShouldShowRequestPermissionRationale) {
            // Пользователь ранее поставил "Не спрашивать больше" (при этом разрешения не дано)
            dialogPermission(msg, request_code);
        } else {
            onPermissionResult(request_code, false);
        }
    }

    /**
     * Posts to the UI thread a dialog whose OK button opens this app's system settings page for a
     * result and whose cancel button reports a denial. Request code 0 marks the call flow: OK then
     * uses 1271 and cancel goes to onPermissionCallResult; any other code is passed through and
     * cancel goes to onPermissionResult.
     */
    public void dialogPermission(String msg, int reqest_code) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        float textSize;
                        // Code 1571 selects the dimension for long text; every other code uses the
                        // large text dimension.
                        if(reqest_code == 1571)
                            textSize = getResources().getDimension(R.dimen.input_control_text_long);
                        else
                            textSize = getResources().getDimension(R.dimen.input_control_text_large);

                        new PSPickerDialog.Builder(
                                BaseActivity.this).
                                withTextSize(msg, textSize).
                                withOkButton(getString(R.string.permission_dialog_preference).toUpperCase(), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        // Example: the call flow passes 0, so the settings screen
                                        // returns 1271 and the call check runs again; a feature
                                        // code such as 1500 returns 1500 and falls into the
                                        // 1000–1999 branch of onActivityResult.
                                        startActivityForResult(intent, reqest_code == 0 ? 1271 : reqest_code);
                                    }
                                }).
                                withCancelButton(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(reqest_code == 0)
                                            onPermissionCallResult(mPsCallModel, false);
                                        else
                                            onPermissionResult(reqest_code, false);
                                    }
                                }).
                                build().
                                show();
                    } catch (Exception e) {
                        // A failure while building or showing the dialog is only printed, so
                        // neither callback fires and the caller gets no result.
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        if(requestCode == 1271) {
            // The user was returned to our app from the system settings menu
            doCheckPermissionCall(mPsCallModel, false);
        } else  if(requestCode > 999 && requestCode < 2000) {
            // The user was returned to our app from the system settings menu
            onPermissionResult(requestCode, doesHasPermission(PSConstantsPermission.getListPermissions(requestCode)));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns true only if every entry is granted; an empty array yields false.
     */
    public boolean permissionIsGranted(int[] grantResults) {
        boolean permissionContact = grantResults.length > 0;
        for (int i = 0; i < grantResults.length; i++) {
            // Example: {GRANTED, DENIED} gives true after the first entry and false after the
            // second, and it stays false from then on.
            permissionContact = permissionContact && grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        return permissionContact;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionGranted = permissionIsGranted(grantResults);

        if (requestCode == 1270) {
            if (permissionGranted) {
                onPermissionCallResult(mPsCallModel, true);
            } else {
                String[] permission;
                // The rationale check here uses a fixed permission list built inline for each call
                // type rather than the list used for the request.
                boolean isVideo = mPsCallModel.callType.equalsIgnoreCase("Video");
                if(isVideo)
                    permission = new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE };
                else
                    permission = new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_PHONE_STATE };
                // Предложить включить доступ
                boolean shouldShow = false;
                for (String p : permission) {
                    shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, p);
                    if(shouldShow)
                        break;
                }
                // Same three-way decision as doCheckPermissionAgain, but it passes 0 to
                // dialogPermission so that the settings return arrives as 1271 and cancel reaches
                // onPermissionCallResult.
                if(shouldShow) {
                    // Пользователь запретил
                    onPermissionCallResult(mPsCallModel, false);
                } else if(!mShouldShowRequestPermissionRationale) {
                    // Пользователь ранее поставил "Не спрашивать больше" (при этом разрешения не дано)
                    dialogPermission(
                            isVideo ? PSConstantsPermission.getMessagePermissionVideoCall(this) : PSConstantsPermission.getMessagePermissionAudioCall(this),
                            0);
                } else {
                    onPermissionCallResult(mPsCallModel, false);
                }
            }
        } else {
            if (permissionGranted) {
                onPermissionResult(requestCode, true);
            } else {
                String[] permission = PSConstantsPermission.getListPermissions(requestCode);
                String msg = PSConstantsPermission.getMessagePermission(this, requestCode);
                // An empty list for the code means nothing to re-check, so the denial is reported
                // directly.
                if (permission.length > 0) {
                    doCheckPermissionAgain(permission, requestCode, msg);
                } else
                    onPermissionResult(requestCode, false);
            }
        }
    }

    /**
     * Default is empty, so activities that do not override it ignore every permission outcome.
     */
    protected void onPermissionResult(int requestCode, boolean permissionGranted) {
    }

    @Override
    protected void onPause() {
        // Called before super so the application stops pointing at this activity while it is
        // paused; onResume registers it again.
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Registers this activity as current and fetches counters on every resume. The update
        // check runs only when the build flag is set.
        super.onResume();
        mApplication.setCurrentActivity(this);

        requestCounters();

        if (BuildConfig.CHECK_FOR_UPDATES_ENABLED) {
            DeviceHelper.checkForUpdatesOnResume(this);
        }
    }

    public void doHideTopBar() {
        // Window.requestFeature must come before the content view is set, or Android throws, so
        // this has to be called in onCreate before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
    }

    public void doShowControlAnimated(View v) {
        // The view is made visible first, then faded from alpha 0 to 1 over 1000 ms; setFillAfter
        // keeps it fully opaque when the animation ends.
        v.setVisibility(View.VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(1000L);
        animation.setFillAfter(true);
        v.startAnimation(animation);
    }

    public void showFragment(Fragment fragment) {
        showFragment(fragment, false, false);
    }

    public void showFragment(Fragment fragment, boolean addToBackstack, boolean animated) {
        // Nothing happens for a null fragment or for a finishing or destroyed activity, because a
        // transaction then could fail or reach no UI.
        if (fragment == null)
            return;
        if (isFinishing())
            return;
        if (isDestroyed())
            return;

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // An empty back-stack name is enough for a back press to undo this replace.
        if(addToBackstack)
            fragmentTransaction.addToBackStack("");

        if (animated)
            fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);

        // Replaces whatever is in frameLayoutFragments. commitAllowingStateLoss avoids the
        // exception thrown after onSaveInstanceState, at the cost of the change being lost if the
        // state is restored.
        fragmentTransaction.replace(R.id.frameLayoutFragments, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Stores MainMenuCount as the requests count and the family cabinet notification count. It is
     * protected, so subclasses can extend it to refresh their views.
     */
    protected void updateCounters(CounterPatientModel patientModel) {
        doSetRequestsCount(this, patientModel.MainMenuCount);
        doSetFamilyNotificationsCount(this, patientModel.FamilyCabinetNotificationsCount);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onResume, which uses mApplication without a null check.
        mApplication = (PSApplication)getApplicationContext();

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        if (BuildConfig.CHECK_FOR_UPDATES_ENABLED) {
            DeviceHelper.checkForUpdates(this);
        }
    }

    /**
     * Builds the view action given to App Indexing both in onStart and in onStop, so the start and
     * end calls describe the same object.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Base Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        // Connects the client before starting the indexing action; onStop ends the action before
        // disconnecting, in reverse order.
        super.onStart();

        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    /**
     * Skips the request when no auth token exists (empty or "null"). Otherwise it sets
     * isLoadingCounters, and only OnSuccess and OnFail clear it. On success it sets the launcher
     * badge to MainMenuCount and stores the counters through updateCounters. OnResponseReceived
     * and OnStart are left empty.
     */
    public void requestCounters() {
        String token = PSPreferences.getAuthToken(this);
        if (token.isEmpty() || token.equalsIgnoreCase("null"))
            return;

        isLoadingCounters = true;

        CifromedAPI
                .getInstance(this)
                .Counter()
                .PatientCounter(new OnRequestEntityComplete<CounterPatientModel>() {
                    @Override
                    public void OnResponseReceived(RHSResponseObject response) {

                    }

                    @Override
                    public void OnStart(RHSResponseObject response, AsyncTaskBase task) {

                    }

                    @Override
                    public void OnSuccess(RHSResponseObject response, CounterPatientModel result) {
                        super.OnSuccess(response, result);
                        doSetIconCount(BaseActivity.this, result.MainMenuCount);
                        updateCounters(result);
                        isLoadingCounters = false;
                    }

                    @Override
                    public void OnFail(RHSResponseObject response, String error) {
                        super.OnFail(response, error);
                        isLoadingCounters = false;
                    }
                });
    }

    /**
     * Declared here but written by requestCounters and its callbacks; it stays true from the
     * request until one of the success or failure callbacks runs.
     */
    private boolean isLoadingCounters = false;
    public boolean getIsLoadingCounters() {
        return isLoadingCounters;
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();

        // Runs on every stop, including when another activity of the app comes to the front.
        CifromedAPI.getPreloader().die();
    }

    /**
     * Clears the registration only if it still points at this activity. Example: going back from B
     * to A runs A.onResume before B.onDestroy, and without this check B would erase A's
     * registration.
     */
    private void clearReferences(){
        Activity currActivity = mApplication.getCurrentActivity();
        if (this.equals(currActivity))
            mApplication.setCurrentActivity(null);
    }

    private View getRootView() {
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);

        if (rootView == null) {
            rootView = findViewById(android.R.id.content);
        }

        if (rootView == null) {
            rootView = findViewById(android.R.id.content);
        }

        if (rootView == null) {
            rootView = findViewById(android.R.id.content).getRootView();
        }

        if (rootView == null) {
            rootView = getWindow().findViewById(android.R.id.content);
        }

        return rootView;
    }
}
