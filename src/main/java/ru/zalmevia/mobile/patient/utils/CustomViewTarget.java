/*
 * Gives ShowcaseView a point to highlight, in window pixels, taken from a wrapped View. getPoint
 * adds three things: the view's window position, a shift chosen by the horizontal and vertical
 * Align values, and the dp offsets converted to pixels. The setters return this, so a target can
 * be configured in one chained expression.
 */
package ru.zalmevia.mobile.patient.utils;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

import com.github.amlcurran.showcaseview.targets.Target;

import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.DeviceHelper;

public class CustomViewTarget implements Target {

    private final View mView;
    private Align mHorizontal = Align.None;
    private Align mVertical = Align.None;
    private int offsetX;
    private int offsetY;

    public enum Align {
        None, Left, Right, Center, Top, Bottom
    }

    public CustomViewTarget(View view) {
        mView = view;
    }

    /**
     * findViewById returns null when the id is not in the activity's current layout, and getPoint
     * would then throw a NullPointerException.
     */
    public CustomViewTarget(int id, int offsetX, int offsetY, Activity activity) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        mView = activity.findViewById(id);
    }

    public CustomViewTarget(View view, Activity activity) {
         mView = view;
    }

    public CustomViewTarget setHorizontalAlign(Align align) {
        mHorizontal = align;
        return this;
    }

    public CustomViewTarget setVerticalAlign(Align align) {
        mVertical = align;
        return this;
    }

    public CustomViewTarget setOffsetX(int offsetX) {
        this.offsetX = offsetX;
        return this;
    }

    public CustomViewTarget setOffsetY(int offsetY) {
        this.offsetY = offsetY;
        return this;
    }

    /**
     * Example: a view at window position (100, 300), 200 by 50 pixels, with Center horizontally,
     * Bottom vertically and offsetY 0. This gives y = 300 + 50 = 350 and x = 100 + 100 plus the
     * converted offsetX. Width and height stay zero until the view is laid out, so the alignment
     * shifts only take effect after layout.
     */
    @Override
    public Point getPoint() {
        int[] location = new int[2];
        mView.getLocationInWindow(location);
        int x = location[0] + getHorizontalAlignValue() + (int) DeviceHelper.dpToPx(offsetX);
        int y = location[1] + getVerticalAlignValue() + (int)DeviceHelper.dpToPx(offsetY);
        return new Point(x, y);
    }

    private int getHorizontalAlignValue() {
        switch (mHorizontal) {
            case Left:
                return  0;
            case Right:
                return mView.getWidth();
            case Center:
                return mView.getWidth() / 2;
            default:
                return 0;
        }
    }

    private int getVerticalAlignValue() {
        switch (mVertical) {
            case Top:
                return 0;
            case Center:
                return mView.getHeight() / 2;
            case Bottom:
                return mView.getHeight();
            default:
                return 0;
        }
    }
}
