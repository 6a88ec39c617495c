// Stand-in for MPAndroidChart's LineChartRenderer: draws each visible data set as straight segments between neighbouring entries (skipping NaN values) and the highlight lines.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class LineChartRenderer {

    protected LineDataProvider mChart;
    protected ChartAnimator mAnimator;
    protected ViewPortHandler mViewPortHandler;
    protected Paint mRenderPaint;
    protected Paint mHighlightPaint;

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mChart = chart;
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;

        mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRenderPaint.setStyle(Paint.Style.STROKE);

        mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHighlightPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Draws only the lines, with no circles, values or filled areas, and never applies the
     * animator's phases, unlike MPAndroidChart's renderer, which draws and animates all of these.
     */
    public void drawData(Canvas c) {
        for (LineDataSet set : mChart.getLineData().getDataSets()) {
            if (set.isVisible()) {
                drawDataSet(c, set);
            }
        }
    }

    /**
     * Every entry is drawn, not only those inside the visible x range that MPAndroidChart limits
     * drawing to.
     */
    protected void drawDataSet(Canvas c, LineDataSet set) {
        List<Entry> entries = set.getEntries();
        float[] lines = new float[Math.max(0, entries.size() - 1) * 4];
        int count = 0;

        for (int i = 1; i < entries.size(); i++) {
            Entry previous = entries.get(i - 1);
            Entry entry = entries.get(i);
            if (Float.isNaN(previous.getY()) || Float.isNaN(entry.getY())) {
                continue;
            }
            lines[count++] = previous.getX();
            lines[count++] = previous.getY();
            lines[count++] = entry.getX();
            lines[count++] = entry.getY();
        }

        if (count == 0) {
            return;
        }

        mChart.getTransformer(set.getAxisDependency()).pointValuesToPixel(lines);

        mRenderPaint.setColor(set.getColor());
        mRenderPaint.setStrokeWidth(set.getLineWidth());
        c.drawLines(lines, 0, count, mRenderPaint);
    }

    /**
     * A vertical line through the highlighted entry and, when its value is a number, a
     * horizontal one, as the data set's indicator settings allow.
     */
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        LineData data = mChart.getLineData();

        for (Highlight highlight : indices) {
            LineDataSet set = data.getDataSetByIndex(highlight.getDataSetIndex());
            if (set == null || !set.isHighlightEnabled()) {
                continue;
            }
            Entry entry = set.getEntryForXValue(highlight.getX());
            if (entry == null) {
                continue;
            }

            mHighlightPaint.setColor(set.getHighLightColor());
            mHighlightPaint.setStrokeWidth(set.getHighlightLineWidth());
            Transformer transformer = mChart.getTransformer(set.getAxisDependency());

            if (set.isVerticalHighlightIndicatorEnabled()) {
                MPPointD point = transformer.getPixelForValues(entry.getX(), 0f);
                c.drawLine((float) point.x, mViewPortHandler.contentTop(),
                        (float) point.x, mViewPortHandler.contentBottom(), mHighlightPaint);
            }

            if (set.isHorizontalHighlightIndicatorEnabled() && !Float.isNaN(entry.getY())) {
                MPPointD point = transformer.getPixelForValues(entry.getX(), entry.getY());
                c.drawLine(mViewPortHandler.contentLeft(), (float) point.y,
                        mViewPortHandler.contentRight(), (float) point.y, mHighlightPaint);
            }
        }
    }
}
