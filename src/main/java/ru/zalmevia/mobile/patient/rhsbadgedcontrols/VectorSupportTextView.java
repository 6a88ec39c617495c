/*
 * Extends a text view with compound drawables read from the VectorSupportView XML attributes at
 * construction, plus two methods that change a single side later. Both methods fetch the current
 * four relative drawables, swap one slot and pass all four back, so the other three stay as they
 * were. Positions are numbered 0 for start, 1 for top, 2 for end and 3 for bottom.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.VectorSupportHelper;

public class VectorSupportTextView extends AppCompatTextView {

    public VectorSupportTextView(final Context context) {
        this(context, null);
    }

    /**
     * A default style attribute of 0 means no default style attribute is looked up, so only the
     * XML attributes and any explicit style apply.
     */
    public VectorSupportTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VectorSupportTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A text view built in code gets no drawables here; it can still use setCompoundDrawable
        // afterwards.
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

        setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);

        attributeArray.recycle();
    }

    /**
     * Loads the drawable for the resource id through VectorSupportHelper and puts it on the chosen
     * side. For position 2, the end drawable is replaced while start, top and bottom are passed
     * back unchanged. Any position outside 0 to 3 matches no case and changes nothing.
     */
    public void setCompoundDrawable(int position, int id) {

        // getCompoundDrawablesRelative returns four slots in start, top, end, bottom order, which
        // the switch indexes into.
        Drawable[] drawables = getCompoundDrawablesRelative();

        switch (position) {
            //start
            case 0:
                setCompoundDrawablesRelativeWithIntrinsicBounds(VectorSupportHelper.getDrawable(getContext(),id), drawables[1], drawables[2], drawables[3]);
                break;
            //top
            case 1:
                setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], VectorSupportHelper.getDrawable(getContext(),id), drawables[2], drawables[3]);
                break;
            //end
            case 2:
                setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], VectorSupportHelper.getDrawable(getContext(),id), drawables[3]);
                break;
            //bottom
            case 3:
                setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], VectorSupportHelper.getDrawable(getContext(),id));
                break;

        }
    }

    /**
     * Clears one side by passing null in its slot. For position 0, the start drawable goes and the
     * other three are kept. Any other position outside 0 to 3 leaves the view as it is.
     */
    public void removeCompoundDrawable(int position) {

        Drawable[] drawables = getCompoundDrawablesRelative();

        switch (position) {
            //start
            case 0:
                setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawables[1], drawables[2], drawables[3]);
                break;
            //top
            case 1:
                setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], null, drawables[2], drawables[3]);
                break;
            //end
            case 2:
                setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], null, drawables[3]);
                break;
            //bottom
            case 3:
                setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], null);
                break;

        }
    }
}
