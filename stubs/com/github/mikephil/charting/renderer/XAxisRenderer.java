// Stand-in for MPAndroidChart's XAxisRenderer: draws the horizontal axis's vertical grid lines, its line along the content bottom and its labels below it.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRenderer extends AxisRenderer {

    protected XAxis mXAxis;

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, trans, xAxis);
        mXAxis = xAxis;
    }

    /**
     * Pixel positions of the labels as x, y pairs; only the x values are meaningful.
     */
    protected float[] getTransformedPositions() {
        float[] positions = new float[mXAxis.mEntries.length * 2];
        for (int i = 0; i < positions.length; i += 2) {
            positions[i] = mXAxis.mEntries[i / 2];
        }
        mTrans.pointValuesToPixel(positions);
        return positions;
    }

    @Override
    public void renderGridLines(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawGridLinesEnabled())
            return;

        int clipRestoreCount = c.save();
        c.clipRect(mViewPortHandler.getContentRect());

        mGridPaint.setColor(mXAxis.getGridColor());
        mGridPaint.setStrokeWidth(mXAxis.getGridLineWidth());
        mGridPaint.setPathEffect(mXAxis.getGridDashPathEffect());

        float[] positions = getTransformedPositions();
        for (int i = 0; i < positions.length; i += 2) {
            c.drawLine(positions[i], mViewPortHandler.contentTop(),
                    positions[i], mViewPortHandler.contentBottom(), mGridPaint);
        }

        c.restoreToCount(clipRestoreCount);
    }

    @Override
    public void renderAxisLine(Canvas c) {
        // Drawn whenever the axis is enabled; MPAndroidChart also checks isDrawAxisLineEnabled.
        if (!mXAxis.isEnabled())
            return;

        setupAxisLinePaint();
        c.drawLine(mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom(),
                mViewPortHandler.contentRight(), mViewPortHandler.contentBottom(), mAxisLinePaint);
    }

    /**
     * Draws every label and ignores setAvoidFirstLastClipping and centred labels, where
     * MPAndroidChart skips labels whose x lies outside the content and moves the first and last
     * labels inward when asked.
     */
    @Override
    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled())
            return;

        setupLabelPaint();
        mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
        float y = mViewPortHandler.contentBottom() + mXAxis.getYOffset() - mAxisLabelPaint.ascent();

        float[] positions = getTransformedPositions();
        for (int i = 0; i < positions.length; i += 2) {
            String label = mXAxis.getValueFormatter().getFormattedValue(mXAxis.mEntries[i / 2], mXAxis);
            c.drawText(label, positions[i], y, mAxisLabelPaint);
        }
    }
}
