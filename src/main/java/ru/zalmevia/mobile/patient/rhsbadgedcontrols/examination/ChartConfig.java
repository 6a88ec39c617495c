/*
 * Holds display settings for a line chart: y range, label counts, grid width and colours, initial
 * entry limits and step, an x formatter and a typeface. A fluent Builder fills these in.
 * getFhrConfig and getTocoConfig return builders preset with the same step, grid width, label
 * counts and entry limits. They differ only in y range (50–220 versus 0–105) and in whether labels
 * are drawn. Callers then add colours, a formatter or a typeface before calling build.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.examination;

import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class ChartConfig {
    /**
     * Both presets copy these three values unchanged: 120 and 1200 entries, and a step of 0.25.
     */
    public static final int MIN_ENTRIES_INITIAL = 120;
    public static final int MAX_ENTRIES_INITIAL = 1200;
    public static final float CHART_STEP_INITIAL = 0.25f;

    /**
     * Only the upper bound has a constant for both presets. The second preset passes its minimum
     * as a literal 0.
     */
    public static final float Y_AXIS_FHR_MAXIMUM = 220.f;
    public static final float Y_AXIS_FHR_MINIMUM = 50.f;
    public static final float Y_AXIS_TOCO_MAXIMUM = 105.f;

    public static final float GRID_WIDTH = 1.0f;

    public static final int LABEL_COUNT_FHR = 6;
    public static final int LABEL_COUNT_TOCO = 6;
    public static final int X_LABEL_COUNT = 6;

    /**
     * Colour fields stay 0 unless a builder method sets them. In Android colour ints, 0 is fully
     * transparent.
     */
    public int mColorGrid;
    public int mColorSecondaryGrid;

    public int mAxisLineColor;
    public int mAxisLabelTextColor;

    public int mYLabelCount;

    public float mYAxisMax;
    public float mYAxisMin;

    public float mGridWidth;

    /**
     * The entry limits and step are stored as given. Neither the builder nor the presets check
     * that min is at most max.
     */
    public int mMaxEntriesInitial;
    public int mMinEntriesInitial;
    public float mChartStepInitial;

    /**
     * Neither preset sets this, so it stays 0 unless dataLength is called.
     */
    public int mDataLength;

    /**
     * The constructor makes this true, but both presets override it: false for the first preset
     * and true for the second.
     */
    public boolean mDrawLabels;

    public int mXLabelCount;

    public IAxisValueFormatter mXValueFormatter;

    /**
     * These stay false, false and null unless their builder methods are called.
     */
    public boolean forceLabelCount;
    public boolean ignoreDensity;
    public Typeface typeface;

    /**
     * Private, so instances are created only through Builder.
     */
    private ChartConfig(){
        mDrawLabels = true;
    }

    public static Builder getFhrConfig(){
        return new Builder()
                .chartStepInitial(CHART_STEP_INITIAL)
                .gridWidth(GRID_WIDTH)
                .yLabelCount(LABEL_COUNT_FHR)
                .xLabelCount(X_LABEL_COUNT)
                .chartStepInitial(CHART_STEP_INITIAL)
                .maxEntriesInitial(MAX_ENTRIES_INITIAL)
                .minEntriesInitial(MIN_ENTRIES_INITIAL)
                .yAxisMax(Y_AXIS_FHR_MAXIMUM)
                .yAxisMin(Y_AXIS_FHR_MINIMUM)
                .drawLabels(false)
                ;
    }

    public static Builder getTocoConfig(){
        return new Builder()
                .chartStepInitial(CHART_STEP_INITIAL)
                .gridWidth(GRID_WIDTH)
                .yLabelCount(LABEL_COUNT_TOCO)
                .xLabelCount(X_LABEL_COUNT)
                .chartStepInitial(CHART_STEP_INITIAL)
                .maxEntriesInitial(MAX_ENTRIES_INITIAL)
                .minEntriesInitial(MIN_ENTRIES_INITIAL)
                .yAxisMax(Y_AXIS_TOCO_MAXIMUM)
                .yAxisMin(0)
                .drawLabels(true)
                ;
    }

    /**
     * Each Builder makes its own ChartConfig, so separate builders never share state.
     */
    public static class Builder{
        private ChartConfig chartConfig = new ChartConfig();

        public Builder dataLength(int dataLength){
            chartConfig.mDataLength = dataLength;
            return this;
        }

        public Builder yLabelCount(int count){
            chartConfig.mYLabelCount = count;
            return this;
        }

        public Builder yAxisMax(float max){
            chartConfig.mYAxisMax = max;
            return this;
        }

        public Builder yAxisMin(float min){
            chartConfig.mYAxisMin = min;
            return this;
        }

        public Builder gridWidth(float width){
            chartConfig.mGridWidth = width;
            return this;
        }

        public Builder maxEntriesInitial(final int maxEntriesInitial){
            chartConfig.mMaxEntriesInitial = maxEntriesInitial;
            return this;
        }

        public Builder minEntriesInitial(final int minEntriesInitial){
            chartConfig.mMinEntriesInitial = minEntriesInitial;
            return this;
        }

        public Builder chartStepInitial(final float step){
            chartConfig.mChartStepInitial = step;
            return this;
        }

        public Builder axisLineColor(int axisLineColor){
            chartConfig.mAxisLineColor = axisLineColor;
            return this;
        }

        /**
         * Despite its name, this sets mAxisLabelTextColor.
         */
        public Builder primaryColor(int primaryColor){
            chartConfig.mAxisLabelTextColor = primaryColor;
            return this;
        }

        public Builder drawLabels(boolean drawLabels){
            chartConfig.mDrawLabels = drawLabels;
            return this;
        }

        public Builder xLabelCount(int count){
            chartConfig.mXLabelCount = count;
            return this;
        }

        public Builder xValueFormatter(IAxisValueFormatter xValueFormatter){
            chartConfig.mXValueFormatter = xValueFormatter;
            return this;
        }

        public Builder forceLabelCount(boolean forceLabelCount){
            chartConfig.forceLabelCount = forceLabelCount;
            return this;
        }

        public Builder ignoreDensity(boolean ignoreGensity){
            chartConfig.ignoreDensity = ignoreGensity;
            return this;
        }

        public Builder useTypeface(Typeface typeface){
            chartConfig.typeface = typeface;
            return this;
        }

        public Builder gridColor(int colorGrid){
            chartConfig.mColorGrid = colorGrid;
            return this;
        }

        public Builder secondaryGridColor(int colorSecondaryGrid){
            chartConfig.mColorSecondaryGrid = colorSecondaryGrid;
            return this;
        }

        /**
         * Returns the instance the builder keeps editing, so builder calls made after build still
         * change this config.
         */
        public ChartConfig build(){
            return chartConfig;
        }
    }
}
