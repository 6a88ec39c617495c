/*
 * Base for composite views: every constructor inflates the subclass's layout into this
 * FrameLayout, applies optional styleable attributes, and then hands the inflated root to
 * initViewVariables.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public abstract class PSCustomView extends FrameLayout {

    private View mView;

    public PSCustomView(Context context) {
        super(context);
        inflateView(context, null);
    }

    public PSCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView(context, attrs);
    }

    public PSCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateView(context, attrs);
    }

    /**
     * Runs from the constructors before a subclass's field initializers, so overrides of the hook
     * methods must not depend on subclass fields.
     */
    protected void inflateView(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this view itself, so initViewVariables receives
        // this FrameLayout.
        mView = inflater.inflate(getCustomViewLayoutId(), this, true);

        // Attributes are read only when the subclass supplies a styleable array. An exception from
        // applyCustomAttrs is swallowed, and the TypedArray is recycled either way.
        if (getStyleableAttrs() != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, getStyleableAttrs(), 0, 0);
            try {
                applyCustomAttrs(typedArray);
            } catch (Exception exc) {

            } finally {
                typedArray.recycle();
            }
        }
        initViewVariables(mView);
    }

    protected abstract int getCustomViewLayoutId();

    protected abstract void initViewVariables(View root);

    protected void applyCustomAttrs(TypedArray typedArray) {

    }

    protected int[] getStyleableAttrs() {
        return null;
    }
}
