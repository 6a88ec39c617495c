/*
 * Gathers static screen and app helpers: visibility checks for views, display size and density
 * conversions, navigation bar height, Play in-app update prompts and a jump to the app's system
 * settings page. The display helpers read the default display's metrics on each call. The
 * navigation bar test is the exception: its result is kept in static fields after the first call.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class DeviceHelper {

    private static final String TAG = "DeviceHelper";

    /**
     * Compares the view's window position and far corner against the display size, so true means
     * no edge is cut off; for example a 100 px tall view at y 1800 on a 1920 px display ends at
     * 1900 and passes, while one at y 1850 ends at 1950 and fails.
     */
    public static boolean isViewFullyOnScreen(Activity activity, View v) {
        int[] location = new int[2];
        int[] footerCoords = new int[2];

        v.getLocationInWindow(location);
        footerCoords[0] = location[0] + v.getWidth();
        footerCoords[1] = location[1] + v.getHeight();

        int deviceWidth = DeviceHelper.getDeviceWidth(activity);
        int deviceHeight = DeviceHelper.getDeviceHeight(activity);

        return location[0] >= 0 && footerCoords[0] <= deviceWidth && location[1] >= 0 && footerCoords[1] <= deviceHeight;
    }

    /**
     * getHitRect first fills the Rect with the scroll view's bounds, then getLocalVisibleRect
     * overwrites it with the child's visible part in the child's own coordinates; the child counts
     * as fully shown only if that part exists and has the child's full width and height.
     */
    public static boolean isViewFullyOnScreen(ScrollView scrollView, View child) {
        Rect scrollBounds = new Rect();
        scrollView.getHitRect(scrollBounds);
        return child.getLocalVisibleRect(scrollBounds)
                && scrollBounds.width() == child.getWidth()
                && scrollBounds.height() == child.getHeight();
    }

    public static int getDeviceWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();

        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels;
    }

    public static int getDeviceHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();

        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.heightPixels;
    }

    /**
     * Divides by densityDpi over 160, the baseline density, using system resources rather than an
     * activity's; at 480 dpi the factor is 3, so 90 px gives 30 dp.
     */
    public static int pxToDp(int px) {
        return (int) Math.round(px / (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Multiplies by the same factor and rounds to an int before widening, so the float result is a
     * whole number; at 480 dpi 10 dp gives 30.
     */
    public static float dpToPx(int dp) {
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Together these cache the navigation bar test for the whole process, so the first answer is
     * reused even if the display later changes.
     */
    private static boolean cached;
    private static boolean hasNavigationBar;

    private static boolean hasNavigationBar(Context context) {
        if (!cached) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();

            display.getRealMetrics(realDisplayMetrics);

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();

            display.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            // Real metrics cover the full panel while plain metrics leave out system decorations,
            // so a larger real size in either direction counts as a navigation bar, for example
            // 1920 real height against 1794 usable height.
            hasNavigationBar = (realWidth > displayWidth) || (realHeight > displayHeight);
            cached = true;
        }

        return hasNavigationBar;
    }

    /**
     * Looks up the platform dimension navigation_bar_height by name and returns 0 when no bar was
     * detected or the resource id is not found.
     */
    public static int getNavigationHeight(Context context) {
        if (hasNavigationBar(context)) {
            Resources resources = context.getResources();
            int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");

            if (id > 0) {
                return resources.getDimensionPixelSize(id);
            }
        }
        return 0;
    }

    public static void checkForUpdates(Activity activity) {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(result -> {

            // Only an available update that allows the immediate type starts the full-screen flow;
            // its result reaches the activity under request code 101.
            if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && result.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) == true) {
                try {
                    appUpdateManager.startUpdateFlowForResult(
                            result,
                            AppUpdateType.IMMEDIATE,
                            activity,
                            101);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });

        appUpdateInfoTask.addOnFailureListener(result -> {
        });
    }

    public static void checkForUpdatesOnResume(Activity activity) {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(result -> {

            // Restarts the immediate flow for an update the app already started and that is still
            // in progress, so the user is brought back to the update screen.
            if (result.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    appUpdateManager.startUpdateFlowForResult(
                            result,
                            AppUpdateType.IMMEDIATE,
                            activity,
                            101);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });

        appUpdateInfoTask.addOnFailureListener(result -> {
        });
    }

    /**
     * Opens the system details screen for this app's own package, identified by a package: URI.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }
}
