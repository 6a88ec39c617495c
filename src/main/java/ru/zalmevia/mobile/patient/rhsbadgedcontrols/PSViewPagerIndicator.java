/*
 * Shows a three-step progress bar made of three dots joined by two lines, inflated from a layout
 * into this horizontal LinearLayout. Every constructor runs init, which inflates the children,
 * keeps them in the fields and starts at step 0. Callers then move the bar with selectItem. That
 * method sets the selected state so that each dot up to the given step, and each line before it,
 * is marked.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ru.zalmevia.mobile.patient.R;

public class PSViewPagerIndicator extends LinearLayout
{
    private View mFirstIndicator;
    private View mSecondIndicator;
    private View mThirdIndicator;
    private View mFirstLineIndicator;
    private View mSecondLineIndicator;

    public PSViewPagerIndicator(Context context)
    {
        super(context);
        init();
    }

    public PSViewPagerIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public PSViewPagerIndicator(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }


    /**
     * Inflating with attachToRoot true adds the layout's children straight into this view, so the
     * findViewById lookups below work only after the inflate call.
     */
    private void init()
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_pager_indicator, this, true);
        this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        this.setOrientation(LinearLayout.HORIZONTAL);
        mFirstIndicator = findViewById(R.id.first_indicator);
        mSecondIndicator = findViewById(R.id.second_indicator);
        mThirdIndicator = findViewById(R.id.third_indicator);
        mFirstLineIndicator = findViewById(R.id.indicator_line_1);
        mSecondLineIndicator = findViewById(R.id.indicator_line_2);
        mFirstIndicator.setSelected(true);
        selectItem(0);
    }

    /**
     * Marks steps cumulatively. For position 1, the first two dots and the first line are selected
     * and the rest are cleared. Position 2 selects all five views. Any other value, such as -1 or
     * 3, matches no case and leaves the current state as it was.
     */
    public void selectItem(int position)
    {
        switch (position)
        {
            case 0:
                mFirstIndicator.setSelected(true);
                mSecondIndicator.setSelected(false);
                mThirdIndicator.setSelected(false);
                mFirstLineIndicator.setSelected(false);
                mSecondLineIndicator.setSelected(false);
                break;
            case 1:
                mFirstIndicator.setSelected(true);
                mSecondIndicator.setSelected(true);
                mThirdIndicator.setSelected(false);
                mFirstLineIndicator.setSelected(true);
                mSecondLineIndicator.setSelected(false);
                break;
            case 2:
                mFirstIndicator.setSelected(true);
                mSecondIndicator.setSelected(true);
                mThirdIndicator.setSelected(true);
                mFirstLineIndicator.setSelected(true);
                mSecondLineIndicator.setSelected(true);
                break;
        }
    }
}
