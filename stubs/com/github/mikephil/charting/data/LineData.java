// Stand-in for MPAndroidChart's LineData: the chart's data sets and their value ranges.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {

    private final List<LineDataSet> mDataSets = new ArrayList<>();
    private Typeface mValueTypeface;

    private float mXMin;
    private float mXMax;
    private float mLeftAxisMin;
    private float mLeftAxisMax;
    private float mRightAxisMin;
    private float mRightAxisMax;

    /**
     * Unlike MPAndroidChart, neither this constructor nor addDataSet works out the ranges, so they
     * stay zero or stale until calcMinMax is called.
     */
    public LineData(LineDataSet... dataSets) {
        mDataSets.addAll(Arrays.asList(dataSets));
    }

    public void addDataSet(LineDataSet dataSet) {
        mDataSets.add(dataSet);
    }

    public List<LineDataSet> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public LineDataSet getDataSetByIndex(int index) {
        if (index < 0 || index >= mDataSets.size()) {
            return null;
        }
        return mDataSets.get(index);
    }

    /**
     * Only stored here; MPAndroidChart passes the typeface on to every data set.
     */
    public void setValueTypeface(Typeface typeface) {
        mValueTypeface = typeface;
    }

    /**
     * The entry of the highlighted data set nearest to the highlight's x.
     */
    public Entry getEntryForHighlight(Highlight highlight) {
        LineDataSet set = getDataSetByIndex(highlight.getDataSetIndex());
        return set == null ? null : set.getEntryForXValue(highlight.getX());
    }

    /**
     * Scans every entry; NaN values count for x only. Ranges without values are 0.
     */
    public void calcMinMax() {
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        float[] left = {Float.MAX_VALUE, -Float.MAX_VALUE};
        float[] right = {Float.MAX_VALUE, -Float.MAX_VALUE};

        for (LineDataSet set : mDataSets) {
            float[] range = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? left : right;
            for (Entry entry : set.getEntries()) {
                xMin = Math.min(xMin, entry.getX());
                xMax = Math.max(xMax, entry.getX());
                if (!Float.isNaN(entry.getY())) {
                    range[0] = Math.min(range[0], entry.getY());
                    range[1] = Math.max(range[1], entry.getY());
                }
            }
        }

        mXMin = xMin > xMax ? 0f : xMin;
        mXMax = xMin > xMax ? 0f : xMax;
        mLeftAxisMin = left[0] > left[1] ? 0f : left[0];
        mLeftAxisMax = left[0] > left[1] ? 0f : left[1];
        mRightAxisMin = right[0] > right[1] ? 0f : right[0];
        mRightAxisMax = right[0] > right[1] ? 0f : right[1];
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    /**
     * A side with no values gives 0 here, where MPAndroidChart falls back to the other side's
     * range.
     */
    public float getYMin(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftAxisMin : mRightAxisMin;
    }

    public float getYMax(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftAxisMax : mRightAxisMax;
    }
}
