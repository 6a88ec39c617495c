package ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Loads drawables, vector ones included, on every API level.
 */
public class VectorSupportHelper {

    public static Drawable getDrawable(Context context, int drawableResId) {
        return AppCompatResources.getDrawable(context, drawableResId);
    }

    /**
     * The drawable named by the attribute at index, or null when the attribute is not set.
     */
    public static Drawable getDrawable(Context context, TypedArray attributeArray, int index) {
        int drawableResId = attributeArray.getResourceId(index, -1);
        if (drawableResId == -1) {
            return null;
        }
        return getDrawable(context, drawableResId);
    }
}
