package ru.zalmevia.mobile.webrtc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Special class for professional issues.
 **/
public class PSCommonUtils {

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
     * 2.625 gives 26.25 + 0.5, which becomes 26. System resources are used, so per-context density
     * overrides are ignored.
     */
    public static int convertDpToPixels(int value) {
        return (int)(value * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * This is the inverse without rounding: 30 px at density 2 gives 15.0.
     */
    public static float convertPixelsToDp(int value) {
        return value / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * intPixels is a dimension resource id, not a size. Its pixel size is divided by density, so
     * 24 px at density 2 returns 12.
     */
    @SuppressWarnings("deprecation")
    public static int convertSpToPixels(int intPixels, Context context) {
        Resources r = context.getResources();
        return (int) (r.getDimensionPixelSize(intPixels) / r.getDisplayMetrics().density);
    }

    /**
     * intPixels is a dimension resource id. Returns its size in pixels, already scaled.
     */
    public static int getScaledSpSize(int intPixels, Context context){
     return context.getResources().getDimensionPixelSize(intPixels);
    }

    /**
     * Recurses through all descendants so every nested child gets the same enabled state.
     */
    public static void doEnableDisableView(View v, boolean enabled) {
        v.setEnabled(enabled);
        if ( v instanceof ViewGroup ) {
            ViewGroup vg = (ViewGroup) v;
            for ( int i = 0; i < vg.getChildCount(); i++ ) {
                doEnableDisableView(vg.getChildAt(i), enabled);
            }
        }
    }
    /** Metod for draw alert dialog
     * param context  - base context
     * param  textTitle - title text of dialog
     * param textMessage - text message of multiline message
     * param iconDialog - the icon of deialog
     * param textPositive - positive text for positive button of dialog
     * param positiveListener - listener on positive button click
     * param textNegative - positive text for Negative button of dialog
     * param negativeListener - listener on Negative button click
     * */
    public static void showAlertDialog(Context context, String textTitle, String textMessage, Drawable iconDialog,
                                       String textPositive, DialogInterface.OnClickListener positiveListener,
                                       String textNegative, DialogInterface.OnClickListener negativeListener){
        // This dialog is always cancelable. The overload with cancelAvailable controls back press
        // and outside touches.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(textTitle)
                .setIcon(iconDialog)
                .setMessage(textMessage)
                .setCancelable(true)
                .setPositiveButton(textPositive, positiveListener)
                .setNegativeButton(textNegative, negativeListener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /** Metod for draw alert dialog
     * param context  - base context
     * param  textTitle - title text of dialog
     * param textMessage - text message of multiline message
     * param iconDialog - the icon of deialog
     * param textPositive - positive text for positive button of dialog
     * param positiveListener - listener on positive button click
     * param textNegative - positive text for Negative button of dialog
     * param negativeListener - listener on Negative button click
     * */
    public static void showAlertDialog(Context context, String textTitle, String textMessage, Drawable iconDialog,
                                       boolean cancelAvailable,
                                       String textPositive, DialogInterface.OnClickListener positiveListener,
                                       String textNegative, DialogInterface.OnClickListener negativeListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(textTitle)
                .setIcon(iconDialog)
                .setCancelable(cancelAvailable)
                .setMessage(textMessage)
                .setPositiveButton(textPositive, positiveListener)
                .setNegativeButton(textNegative, negativeListener);

        AlertDialog alert = builder.create();
        // setCancelable only covers the back button. Touches outside the dialog are controlled
        // separately here.
        alert.setCanceledOnTouchOutside(cancelAvailable);
        alert.show();
    }

    /** Metod for generate and receiving random password for user
     * retuurn random string with generated password*/
    public static String getRandomPassword(){
        // Draws ten characters uniformly from the 62 alphanumerics, then appends the fixed suffix.
        // The result is always 14 characters.
        SecureRandom RANDOM = new SecureRandom();
        String PASSWORD_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        String PASSWORD_VALIDATION = "!aA1";

        int passwordLength = 10;
        StringBuilder builder = new StringBuilder(passwordLength);
        for (int i = 0; i < passwordLength; i++)
            builder.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));

        return builder.toString() + PASSWORD_VALIDATION;
    }

    /** Metod for ping internet connection
     * param isPingPublicServer - start ping public server
     * param command - ping command
     * */
    public static boolean pingPublicServer(boolean isPingPublicServer, String command) {
        // Runs command as an external process and blocks the calling thread until it exits. Only
        // exit code 0 counts as success; IOException or an interrupt returns false.
        boolean isPingSuccesful = false;
        if(isPingPublicServer) {
            Runtime runtime = Runtime.getRuntime();
            Process mIpAddrProcess = null;

            try {
                mIpAddrProcess = runtime.exec(command);
                int mExitValue = mIpAddrProcess.waitFor();
                isPingSuccesful = mExitValue == 0;
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
        }

        return isPingSuccesful;
    }

    /**
     * When isSearchEnd is set, the whole view must be on screen: the global visible rect must
     * match its full width and height. Otherwise any visible part is enough.
     */
    public static boolean isViewVisible(View currentView, boolean isSearchEnd){
        boolean isFullVisible;
        if(isSearchEnd) {
            Rect rect = new Rect();
            isFullVisible = currentView.getGlobalVisibleRect(rect);

            if(isFullVisible) {
                isFullVisible = ((currentView.getHeight() == rect.height()) && (currentView.getWidth() == rect.width()));
            }
        } else {
            Rect rect = new Rect();
            isFullVisible = currentView.getLocalVisibleRect(rect);
        }

        return isFullVisible;
    }

    /**
     * The return value of getGlobalVisibleRect is not checked, so a view with zero width and
     * height counts as fully visible.
     */
    public static boolean isViewFullyVisible(View currentView) {
        Rect rect = new Rect();
        currentView.getGlobalVisibleRect(rect);

        return (currentView.getHeight() == rect.height()) && (currentView.getWidth() == rect.width());
    }

    public static void hideSoftKeyboard(Activity activity) {
        // Without a focused view there is no window token to hide from, so the method returns
        // early.
        if(activity.getCurrentFocus() == null) {
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    public static void hideSoftKeyboard(View view) {
        // The view must be attached to a window to supply a token.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftInput(Activity activity, View view){
        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not made explicitly by the user, so the system may
        // decline to show the keyboard.
        mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
