/*
 * Horizontal progress bar built from five equal-width segments, one per color in colorResArray.
 * Each segment keeps its own color until the step reaches it, then takes the shared step color.
 * The view hides itself at step zero, and it starts hidden because the constructor sets step 0.
 */
package ru.zalmevia.mobile.patient.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import ru.zalmevia.mobile.patient.R;

public class OnBoardingProgressView extends LinearLayout {

    private final int progressStepColorRes = R.color.onBoardingProgressStep;
    private final int[] colorResArray = new int[]
            {
                    R.color.onBoardingProgress1,
                    R.color.onBoardingProgress2,
                    R.color.onBoardingProgress3,
                    R.color.onBoardingProgress4,
                    R.color.onBoardingProgress5,
            };

    private final View[] views = new View[colorResArray.length];
    private int step;

    public OnBoardingProgressView(Context context) {
        this(context, null);
    }

    public OnBoardingProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnBoardingProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < views.length; i++) {
            View child = new View(context);
            // Zero width with weight 1 gives each of the five segments one fifth of the width.
            child.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            this.addView(child);
            views[i] = child;
        }
        setStep(0);
    }

    private void resetBackgroundColors() {
        for (int i = 0; i < views.length; i++) {
            views[i].setBackgroundResource(colorResArray[i]);
        }
    }

    /**
     * Clamps step into 0..5. For example, setStep(3) paints segments 0 to 2 in the step color and
     * leaves 3 and 4 in their own colors, while setStep(9) is stored as 5 and paints all five.
     */
    public void setStep(int step) {
        if (step < 0) {
            this.step = 0;
        } else if (step > views.length) {
            this.step = views.length;
        } else {
            this.step = step;
        }

        setVisibility(this.step == 0 ? GONE : VISIBLE);

        // All colors are reset first, so lowering the step, say from 4 to 2, returns segments 2
        // and 3 to their own colors.
        resetBackgroundColors();
        for (int i = 0; i < this.step; i++) {
            views[i].setBackgroundResource(progressStepColorRes);
        }
    }

    public int getStep() {
        return step;
    }
}
