// Stand-in for MPAndroidChart's LineDataSet: a list of entries (the caller's list, read live, sorted by x) with its line and highlight style.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class LineDataSet {

    public enum Mode {
        LINEAR
    }

    private final List<Entry> mEntries;
    private final String mLabel;

    /**
     * These colours default to black here and the highlight colour to gray, where MPAndroidChart
     * starts with other colours.
     */
    private int mColor = Color.BLACK;
    private int mCircleColor = Color.BLACK;
    /**
     * Defaults to 1 dp here, where MPAndroidChart starts at 2.5 dp; setLineWidth also takes any
     * width, where MPAndroidChart clamps it to between 0 and 10 dp.
     */
    private float mLineWidth = Utils.convertDpToPixel(1f);
    private Mode mMode = Mode.LINEAR;
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private boolean mVisible = true;
    private boolean mDrawValues = true;
    private boolean mDrawCircles = true;
    private boolean mHighlightEnabled = true;
    private boolean mDrawVerticalHighlightIndicator = true;
    private boolean mDrawHorizontalHighlightIndicator = true;
    private int mHighLightColor = Color.GRAY;
    private float mHighlightLineWidth = Utils.convertDpToPixel(0.5f);

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public List<Entry> getEntries() {
        return mEntries;
    }

    /**
     * The entry whose x is nearest to the given x, or null for an empty set.
     */
    public Entry getEntryForXValue(float x) {
        if (mEntries.isEmpty()) {
            return null;
        }
        int low = 0;
        int high = mEntries.size() - 1;
        while (low < high) {
            int middle = (low + high) / 2;
            if (mEntries.get(middle).getX() < x) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        if (low > 0 && x - mEntries.get(low - 1).getX() < mEntries.get(low).getX() - x) {
            low--;
        }
        return mEntries.get(low);
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public void setLineWidth(float width) {
        mLineWidth = Utils.convertDpToPixel(width);
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    public boolean isHighlightEnabled() {
        return mHighlightEnabled;
    }

    public void setDrawVerticalHighlightIndicator(boolean enabled) {
        mDrawVerticalHighlightIndicator = enabled;
    }

    public boolean isVerticalHighlightIndicatorEnabled() {
        return mDrawVerticalHighlightIndicator;
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
        mDrawHorizontalHighlightIndicator = enabled;
    }

    public boolean isHorizontalHighlightIndicatorEnabled() {
        return mDrawHorizontalHighlightIndicator;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    public int getHighLightColor() {
        return mHighLightColor;
    }

    public void setHighlightLineWidth(float width) {
        mHighlightLineWidth = Utils.convertDpToPixel(width);
    }

    public float getHighlightLineWidth() {
        return mHighlightLineWidth;
    }
}
