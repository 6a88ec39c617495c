package ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import ru.zalmevia.mobile.patient.BuildConfig;
import ru.zalmevia.mobile.patient.R;

/**
 * The patient app's common helpers. Sizes, soft keyboard, alert dialogs and random passwords
 * come from the webrtc PSCommonUtils.
 */
public class PSCommonUtils extends ru.zalmevia.mobile.webrtc.utils.PSCommonUtils {

    /**
     * An active network is required. With isPingPublicServer the API host must also answer one
     * ping.
     */
    public static boolean hasInternetConnection(FragmentActivity activity, boolean isPingPublicServer) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }

        if (isPingPublicServer) {
            return pingPublicServer(true, "/system/bin/ping -c 1 " + Uri.parse(BuildConfig.API_URL).getHost());
        }
        return true;
    }

    /**
     * Offers to add the app to the protected apps of the system manager, so that calls and
     * notifications still arrive in the background. Shown only where that screen exists.
     */
    public static void showDialogAddAppToProtected(Activity activity) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        if (activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            return;
        }

        showAlertDialog(activity, activity.getString(R.string.protected_app_dialog_title),
                activity.getString(R.string.protected_app_dialog_text), null,
                activity.getString(R.string.settings), (dialog, which) -> activity.startActivity(intent),
                activity.getString(R.string.cancel), null);
    }
}
