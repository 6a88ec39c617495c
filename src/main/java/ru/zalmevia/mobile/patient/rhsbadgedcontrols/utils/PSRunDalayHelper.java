package ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs actions on the main thread.
 */
public class PSRunDalayHelper {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * On the main thread the action runs at once; from another thread it is posted to the main
     * thread.
     */
    public void runSyncIfCan(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mHandler.post(action);
        }
    }
}
