/*
 * A LinearLayoutManager whose vertical scrolling can be switched off at runtime. setScrollEnabled
 * flips a flag that canScrollVertically combines with the inherited answer, so scrolling happens
 * only when both allow it.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.layoutManagers;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class DisableScrollLayoutManager extends LinearLayoutManager {

    private boolean mIsScrollEnabled = true;

    public DisableScrollLayoutManager(Context context) {
        super(context);
    }

    public DisableScrollLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public DisableScrollLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setScrollEnabled(boolean isScrollEnabled) {
        this.mIsScrollEnabled = isScrollEnabled;
    }

    /**
     * Returns false whenever the flag is off, even for a vertical layout; horizontal scrolling
     * keeps the inherited behaviour.
     */
    @Override
    public boolean canScrollVertically() {
        return mIsScrollEnabled && super.canScrollVertically();
    }
}
