/*
 * A Toolbar with a white background and a popup theme that switches its title text to a font
 * loaded from the assets. Each setTitle runs the parent first, which creates the title view when
 * the title is not empty. setFont then looks for TextView children.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import ru.zalmevia.mobile.patient.R;

public class PSToolbar extends Toolbar {

    private boolean mFontIsSet;

    public PSToolbar(Context context) {
        super(context);
        init();
    }

    public PSToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PSToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void setTitle(int resId) {
        super.setTitle(resId);
        setFont();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        setFont();
    }

    private void init() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
        setPopupTheme(R.style.AppTheme_PopupOverlay);
    }

    private void setFont() {
        // Once a TextView has been styled, later titles skip the search. If none was found yet,
        // for example after an empty title, the next setTitle tries again.
        if (mFontIsSet) {
            return;
        }

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(
                        Typeface.createFromAsset(getContext().getAssets(), "fonts/muller-medium.otf"));
                mFontIsSet = true;
            }
        }
    }
}
