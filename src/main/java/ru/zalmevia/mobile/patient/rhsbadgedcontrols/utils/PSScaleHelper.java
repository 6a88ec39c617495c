/*
 * Maps the screen's density in dpi to the preview size asked of the file server, taking the
 * smallest bucket whose upper bound the density does not reach past.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import ru.zalmevia.mobile.patient.api.RHSEnums.FileFormat;

/**
 * Picks the image preview size that the file server should send for the screen density.
 */
public class PSScaleHelper {

    public static FileFormat getScale(Context context) {
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        // Each bound is inclusive, so a 240 dpi screen stops at the high bucket, while a 241 dpi
        // screen goes on to the extra-high one.
        if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return FileFormat.fMDPI;
        }
        if (densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            return FileFormat.fHDPI;
        }
        if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            return FileFormat.fXHDPI;
        }
        if (densityDpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return FileFormat.fXXHDPI;
        }
        return FileFormat.fXXXHDPI;
    }
}
