// Stand-in for MPAndroidChart's YAxisRenderer: draws a vertical axis's horizontal grid lines, its line and its labels.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws a y axis: grid lines at its entries clipped to the content, an optional zero line, the
 * axis line on its side, and labels beside it.
 */
public class YAxisRenderer extends AxisRenderer {

    protected YAxis mYAxis;
    protected Path mRenderGridLinesPath = new Path();

    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
        super(viewPortHandler, trans, yAxis);
        mYAxis = yAxis;
    }

    @Override
    public void renderGridLines(Canvas c) {
        if (!mYAxis.isEnabled())
            return;

        if (mYAxis.isDrawGridLinesEnabled()) {
            int clipRestoreCount = c.save();
            c.clipRect(getGridClippingRect());

            float[] positions = getTransformedPositions();

            mGridPaint.setColor(mYAxis.getGridColor());
            mGridPaint.setStrokeWidth(mYAxis.getGridLineWidth());
            mGridPaint.setPathEffect(mYAxis.getGridDashPathEffect());

            Path gridLinePath = mRenderGridLinesPath;
            gridLinePath.reset();

            for (int i = 0; i < positions.length; i += 2) {
                c.drawPath(linePath(gridLinePath, i, positions), mGridPaint);
                gridLinePath.reset();
            }

            c.restoreToCount(clipRestoreCount);
        }

        if (mYAxis.isDrawZeroLineEnabled()) {
            drawZeroLine(c);
        }
    }

    /**
     * The content area, widened by half a grid line at the top and bottom so lines on the edges
     * are drawn whole.
     */
    protected RectF getGridClippingRect() {
        RectF rect = new RectF(mViewPortHandler.getContentRect());
        rect.inset(0f, -mYAxis.getGridLineWidth() / 2f);
        return rect;
    }

    /**
     * A horizontal line across the content at the y pixel stored at positions[i + 1].
     */
    protected Path linePath(Path p, int i, float[] positions) {
        p.moveTo(mViewPortHandler.contentLeft(), positions[i + 1]);
        p.lineTo(mViewPortHandler.contentRight(), positions[i + 1]);
        return p;
    }

    /**
     * Pixel positions of the labels as x, y pairs; only the y values are meaningful.
     */
    protected float[] getTransformedPositions() {
        float[] positions = new float[mYAxis.mEntries.length * 2];
        for (int i = 0; i < positions.length; i += 2) {
            positions[i + 1] = mYAxis.mEntries[i / 2];
        }
        mTrans.pointValuesToPixel(positions);
        return positions;
    }

    protected void drawZeroLine(Canvas c) {
        MPPointD zero = mTrans.getPixelForValues(0f, 0f);
        // The zero line takes the grid color and width in this stub, while MPAndroidChart paints
        // it with the axis's own zero line color and width.
        mGridPaint.setColor(mYAxis.getGridColor());
        mGridPaint.setStrokeWidth(mYAxis.getGridLineWidth());
        c.drawLine(mViewPortHandler.contentLeft(), (float) zero.y,
                mViewPortHandler.contentRight(), (float) zero.y, mGridPaint);
    }

    @Override
    public void renderAxisLine(Canvas c) {
        // Only the enabled flag is checked here, whereas MPAndroidChart also skips the axis line
        // when drawing it is turned off on the axis.
        if (!mYAxis.isEnabled())
            return;

        setupAxisLinePaint();
        float x = mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT
                ? mViewPortHandler.contentLeft() : mViewPortHandler.contentRight();
        c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mAxisLinePaint);
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawLabelsEnabled())
            return;

        setupLabelPaint();
        float x;
        if (mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT) {
            mAxisLabelPaint.setTextAlign(Paint.Align.RIGHT);
            x = mViewPortHandler.contentLeft() - mYAxis.getXOffset();
        } else {
            mAxisLabelPaint.setTextAlign(Paint.Align.LEFT);
            x = mViewPortHandler.contentRight() + mYAxis.getXOffset();
        }
        float centerOffset = -(mAxisLabelPaint.ascent() + mAxisLabelPaint.descent()) / 2f;

        float[] positions = getTransformedPositions();
        for (int i = 0; i < positions.length; i += 2) {
            String label = mYAxis.getValueFormatter().getFormattedValue(mYAxis.mEntries[i / 2], mYAxis);
            c.drawText(label, x, positions[i + 1] + centerOffset, mAxisLabelPaint);
        }
    }
}
