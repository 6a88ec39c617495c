/*
 * Gives a checkbox the same four XML-driven compound drawables as the other VectorSupport
 * controls. They are read from the VectorSupportView attributes in the three-argument constructor
 * and applied as start, top, end and bottom.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.VectorSupportHelper;

public class VectorSupportCheckBox extends AppCompatCheckBox {

    private final Resources resources;

    public VectorSupportCheckBox(final Context context) {
        this(context, null);
    }

    /**
     * Uses the platform checkbox style attribute as the default, so a box declared in XML keeps
     * the theme's checkbox look.
     */
    public VectorSupportCheckBox(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public VectorSupportCheckBox(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        resources = context.getResources();

        // Skipped when the checkbox is built from code without attributes; no compound drawables
        // are set then.
        if (attrs == null) {
            return;
        }

        final TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.VectorSupportView);

        final int leftDrawableId = R.styleable.VectorSupportView_drawableStartCompat;
        final int topDrawableId = R.styleable.VectorSupportView_drawableTopCompat;
        final int rightDrawableId = R.styleable.VectorSupportView_drawableEndCompat;
        final int bottomDrawableId = R.styleable.VectorSupportView_drawableBottomCompat;

        final Drawable left = VectorSupportHelper.getDrawable(context, attributeArray, leftDrawableId);
        final Drawable top = VectorSupportHelper.getDrawable(context, attributeArray, topDrawableId);
        final Drawable right = VectorSupportHelper.getDrawable(context, attributeArray, rightDrawableId);
        final Drawable bottom = VectorSupportHelper.getDrawable(context, attributeArray, bottomDrawableId);

        // All four are set in one call, so for an attribute that is absent, whatever
        // VectorSupportHelper returns fills that slot.
        setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);

        // Recycled after the reads above and not touched again.
        attributeArray.recycle();
    }
}
