/*
 * Opens a URL in a browser Custom Tab, choosing among installed apps that both handle the view
 * intent and offer the Custom Tabs service, and falls back to a plain start of the view intent.
 * Before opening, the redirect intent is handed to ActivityCatchRedirect. The constructor can bind
 * the Chrome Custom Tabs service in advance to warm it up. dismiss unbinds it and drops the
 * activity, so it should be the last call on the manager.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.util.ArrayList;
import java.util.List;

import ru.zalmevia.mobile.patient.rhsbadgedcontrols.ActivityCatchRedirect;

public class CustomTabManager {

    private static final String CHROME_CUSTOM_TABS_PACKAGE = "com.android.chrome";
    /**
     * Service action that Custom Tabs providers expose; each browser is tested for it to see
     * whether it supports tabs.
     */
    public static final String ACTION_CUSTOM_TABS_CONNECTION =
            "android.support.customtabs.action.CustomTabsService";

    private Activity mContextActivity;
    private CustomTabsServiceConnection mCustomTabsService;

    public CustomTabManager(Activity contextActivity, boolean warmUp){
        this.mContextActivity = contextActivity;
        if(warmUp) {
            warmUp();
        }
    }

    private void warmUp() {
        // On connection the browser is warmed up and a session created so the first tab opens
        // sooner. The connection object is kept so dismiss can unbind it.
        mCustomTabsService = new CustomTabsServiceConnection() {

            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                client.warmup(0L);
                client.newSession(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        CustomTabsClient.bindCustomTabsService(mContextActivity, CHROME_CUSTOM_TABS_PACKAGE, mCustomTabsService);
    }

    public void openCustomTab(String url, Intent redirect) {
        ActivityCatchRedirect.setRedirectIntent(redirect);

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .build();
        customTabsIntent.intent.setAction(Intent.ACTION_VIEW);
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        customTabsIntent.intent.setData(Uri.parse(url));

        PackageManager manager = mContextActivity.getPackageManager();
        // Every activity that can show the URL is listed, then kept only if its package also
        // resolves a service for the Custom Tabs action.
        List<ResolveInfo> activities = manager.queryIntentActivities(customTabsIntent.intent, 0);
        ArrayList<ResolveInfo> packagesSupportingCustomTabs = new ArrayList<>();

        for (ResolveInfo info : activities) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (manager.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info);
            }
        }


        // pick the highest preferred handler, Chrome wins ties
        ResolveInfo defaultInfo = null;
        for (ResolveInfo info : packagesSupportingCustomTabs) {
            if (defaultInfo == null || info.preferredOrder > defaultInfo.preferredOrder)
                defaultInfo = info;
            else if (info.preferredOrder == defaultInfo.preferredOrder && info.activityInfo.packageName.equals(CHROME_CUSTOM_TABS_PACKAGE))
                defaultInfo = info;
        }

        // With a supporting browser, the intent is pinned to its package and started for a result.
        // Otherwise, an activity implementing CustomTabStartActivity is told first, and the page
        // goes to whatever app handles the view intent.
        if (defaultInfo != null) {
            customTabsIntent.intent.setPackage(defaultInfo.activityInfo.packageName);

            mContextActivity.startActivityForResult(customTabsIntent.intent, 38);
        } else {
            if (mContextActivity instanceof CustomTabStartActivity) {
                ((CustomTabStartActivity) mContextActivity).isOpenedInBrowser();
            }
            mContextActivity.startActivity(customTabsIntent.intent);
        }
    }

    public void dismiss() {
        // A second call does nothing, because the activity reference is already null.
        if (mContextActivity != null) {
            if (mCustomTabsService != null) {
                mContextActivity.unbindService(mCustomTabsService);
            }
            mCustomTabsService = null;
            mContextActivity = null;
        }
    }

    public interface CustomTabStartActivity {
        void isOpenedInBrowser();
    }
}
