package ru.zalmevia.mobile.webrtc.utils;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen off while the proximity sensor is covered, e.g. when the phone is held to the
 * ear during an audio call. It works while enabled, and is suspended between onPause and onResume.
 */
public class PSProximitySensor {

    private PowerManager.WakeLock mWakeLock;
    private boolean mEnabled = false;

    public PSProximitySensor(Activity activity) {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            mWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    activity.getPackageName() + ":proximity");
            mWakeLock.setReferenceCounted(false);
        }
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        if (enabled) {
            acquire();
        } else {
            release();
        }
    }

    public void onResume() {
        if (mEnabled) {
            acquire();
        }
    }

    public void onPause() {
        release();
    }

    private void acquire() {
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }
    }

    private void release() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            // The screen stays off until the sensor is uncovered.
            mWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
        }
    }
}
