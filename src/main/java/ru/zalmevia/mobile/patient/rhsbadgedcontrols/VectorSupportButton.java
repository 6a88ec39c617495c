/*
 * Lets a button take start, top, end and bottom drawables from the VectorSupportView XML
 * attributes. The constructor reads each attribute through VectorSupportHelper and applies all
 * four at once as relative compound drawables.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.VectorSupportHelper;

public class VectorSupportButton extends AppCompatButton {


    public VectorSupportButton(final Context context) {
        this(context, null);
    }

    /**
     * Falls back to the AppCompat button style attribute, so a button declared in XML still gets
     * the theme's button look.
     */
    public VectorSupportButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.buttonStyle);
    }

    public VectorSupportButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A button built in code has no attribute set, so it keeps whatever drawables the base
        // button gives it.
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

        // Relative placement puts the values named left and right at start and end, so in a
        // right-to-left layout they swap sides.
        setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);

        // Recycled only after all four reads, since the array must not be used afterwards.
        attributeArray.recycle();

    }

}
