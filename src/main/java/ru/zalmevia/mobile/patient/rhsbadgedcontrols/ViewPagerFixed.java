/*
 * Wraps a ViewPager so that swiping can be switched off, and so that an IllegalArgumentException
 * from the pager's touch handling is printed instead of thrown.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerFixed extends ViewPager
{

    /**
     * Read by both touch overrides; while it is false, the pager neither intercepts touches from
     * its children nor handles drags itself.
     */
    private boolean mSwipeble = true;

    public ViewPagerFixed(Context context)
    {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (mSwipeble == false)
            return false;
        // If the base pager throws, the stack trace is printed and the event is reported as not
        // handled.
        try
        {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (mSwipeble == false)
            return false;
        try
        {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    public void setSwipeble(boolean swipeble)
    {
        this.mSwipeble = swipeble;
    }

    public boolean getSwipeble()
    {
        return mSwipeble;
    }

}
