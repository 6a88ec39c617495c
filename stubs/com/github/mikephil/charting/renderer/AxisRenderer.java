// Stand-in for MPAndroidChart's AxisRenderer: works out an axis's label values and holds the paints its grid, line and labels are drawn with.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class AxisRenderer {

    protected ViewPortHandler mViewPortHandler;
    protected Transformer mTrans;
    protected AxisBase mAxis;
    protected Paint mGridPaint;
    protected Paint mAxisLinePaint;
    protected Paint mAxisLabelPaint;

    public AxisRenderer(ViewPortHandler viewPortHandler, Transformer trans, AxisBase axis) {
        mViewPortHandler = viewPortHandler;
        mTrans = trans;
        mAxis = axis;

        mGridPaint = new Paint();
        mGridPaint.setStyle(Paint.Style.STROKE);

        mAxisLinePaint = new Paint();
        mAxisLinePaint.setStyle(Paint.Style.STROKE);

        mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Fills the axis's mEntries for the range min..max. With forced labels the label count splits
     * the range evenly; otherwise the step is rounded to one significant digit (leading digits
     * above 5 become the next power of ten) and labels fall on its multiples.
     */
    public void computeAxis(float min, float max) {
        int labelCount = mAxis.getLabelCount();
        double range = Math.abs(max - min);

        if (range == 0 || Double.isInfinite(range) || Double.isNaN(range)) {
            mAxis.mEntries = new float[0];
            return;
        }

        if (mAxis.isForceLabelsEnabled()) {
            double step = range / (labelCount - 1);
            float[] entries = new float[labelCount];
            for (int i = 0; i < labelCount; i++) {
                entries[i] = (float) (min + i * step);
            }
            mAxis.mEntries = entries;
            return;
        }

        double rawStep = range / (labelCount - 1);
        double magnitude = Math.pow(10, Math.floor(Math.log10(rawStep)));
        double step = Math.round(rawStep / magnitude) * magnitude;
        if (step / magnitude > 5) {
            step = 10 * magnitude;
        }

        double first = Math.ceil(min / step) * step;
        int count = 0;
        for (double value = first; value <= max; value += step) {
            count++;
        }
        float[] entries = new float[count];
        for (int i = 0; i < count; i++) {
            entries[i] = (float) (first + i * step);
        }
        mAxis.mEntries = entries;
    }

    protected void setupLabelPaint() {
        mAxisLabelPaint.setTypeface(mAxis.getTypeface());
        mAxisLabelPaint.setTextSize(mAxis.getTextSize());
        mAxisLabelPaint.setColor(mAxis.getTextColor());
    }

    protected void setupAxisLinePaint() {
        mAxisLinePaint.setColor(mAxis.getAxisLineColor());
        mAxisLinePaint.setStrokeWidth(mAxis.getAxisLineWidth());
    }

    public abstract void renderGridLines(Canvas c);

    public abstract void renderAxisLine(Canvas c);

    public abstract void renderAxisLabels(Canvas c);
}
