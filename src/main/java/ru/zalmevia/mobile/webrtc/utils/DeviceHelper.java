/*
 * Screen helpers: full-visibility checks for a view against the window or a scroll container,
 * display size in pixels, dp and px conversion from the system density, and navigation bar height.
 * The navigation bar check stores its answer in two static fields after the first call, so later
 * calls reuse it whatever Context they pass.
 */
package ru.zalmevia.mobile.webrtc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;

/**
 * Class with useful things about working with screen of the device.
 **/
public class DeviceHelper {
    private static final String TAG = "DeviceHelper";
    /**
     * Set once hasNavigationBar has measured; with the next field it forms a process-wide cached
     * answer that nothing here resets.
     */
    private static boolean cached;
    private static boolean hasNavigationBar;

    public static boolean isViewFullyOnScreen(Activity activity, View view) {
        int[] location = new int[2];
        int[] end = new int[2];
        view.getLocationInWindow(location);
        end[0] = location[0] + view.getWidth();
        end[1] = location[1] + view.getHeight();

        // Window coordinates are compared with the display metrics size; a negative start, or an
        // end past the width or height, counts as not fully on screen.
        return location[0] >= 0 && end[0] <= getDeviceWidth(activity) &&
                location[1] >= 0 && end[1] <= getDeviceHeight(activity);
    }

    /**
     * Returns true only when getLocalVisibleRect reports the whole view. scrollBounds is filled with the hit rect first
     * and is then overwritten by the view's visible rect.
     */
    public static boolean isViewFullyOnScreen(ScrollView scrollView, View view) {
        Rect scrollBounds = new Rect();
        scrollView.getHitRect(scrollBounds);
        boolean isVisible = view.getLocalVisibleRect(scrollBounds)
                && scrollBounds.width() == view.getWidth()
                && scrollBounds.height() == view.getHeight();
        return isVisible;
    }

    public static int getDeviceHeight(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        return displaymetrics.heightPixels;
    }

    public static int getDeviceWidth(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        return displaymetrics.widthPixels;
    }

    public static int pxToDp(int px) {
        // densityDpi / 160 is the scale factor; at 480 dpi it is 3, so 300 px gives 100 dp.
        return Math.round(px / (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }

    public static float dpToPx(int dp) {
        // The value is rounded to an int before it is widened to float, so no fraction remains; 10
        // dp at 480 dpi gives 30.0.
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }

    private static boolean hasNavigationBar(Context activity) {
        if (!cached) {
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Display d = windowManager.getDefaultDisplay();
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics(realDisplayMetrics);
            // 这两个变量代表真实的高度
            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);

            // 这两个变量代表可用的高度
            int h = displayMetrics.heightPixels;
            int w = displayMetrics.widthPixels;

            // A real size larger than the usable size on either axis is read as a navigation bar;
            // e.g. a real height of 2340 against a usable 2208 gives true.
            hasNavigationBar = (realWidth > w) || (realHeight > h);
            cached = true;
        }
        return hasNavigationBar;
    }

    public static int getNavigationHeight(Context context) {
        int navigatioBarHeight = 0;
        if (hasNavigationBar(context)) {
            Resources res = context.getResources();
            // Looks up the system dimension by name; an id of 0 means it was not found, and the
            // height stays 0.
            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navigatioBarHeight = res.getDimensionPixelSize(resourceId);
            }
        }
        return navigatioBarHeight;
    }
}
