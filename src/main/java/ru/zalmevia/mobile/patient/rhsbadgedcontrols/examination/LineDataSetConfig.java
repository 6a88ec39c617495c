/*
 * Stores line and highlight colours and widths and applies them to an MPAndroidChart LineDataSet
 * in configure. Fixed choices are applied along with them: left axis, straight segments, no value
 * labels, no circles, and a vertical-only highlight line. One instance can configure several data
 * sets.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.examination;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineDataSet;

public class LineDataSetConfig {
    private int mLineColor;
    private float mLineWidth;
    private float mHighlightLineWidth;
    private int mHighlightColor;

    /**
     * The arguments come in the order width, colour, highlight width, highlight colour, which
     * differs from the field order.
     */
    public LineDataSetConfig(float lineWidth, int lineColor,
                             float highlightLineWidth, int highlightColor){
        this.mLineColor = lineColor;
        this.mLineWidth = lineWidth;
        this.mHighlightLineWidth = highlightLineWidth;
        this.mHighlightColor = highlightColor;
    }

    public void configure(LineDataSet dataSet){
        dataSet.setColor(mLineColor);
        // The circle colour matches the line colour, but circles are turned off below.
        dataSet.setCircleColor(mLineColor);
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setLineWidth(mLineWidth);
        dataSet.setMode(LineDataSet.Mode.LINEAR);
        dataSet.setDrawValues(false);
        // Only the vertical highlight line is drawn.
        dataSet.setDrawHorizontalHighlightIndicator(false);
        dataSet.setDrawVerticalHighlightIndicator(true);
        dataSet.setHighLightColor(mHighlightColor);
        dataSet.setHighlightLineWidth(mHighlightLineWidth);
        dataSet.setDrawCircles(false);
    }
}
