/*
 * Replaces the left y-axis grid pass. It draws the axis's normal grid lines, then secondary lines
 * with the chart's paint at every 10 units that are not primary label values, then the optional
 * zero line, and finally delegates the x-axis grid to the renderer passed in. Secondary values are
 * computed on the first draw and cached, so later changes to the axis bounds or entries are not
 * reflected in them.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.examination;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.Arrays;

public class PSYAxisRenderer extends YAxisRenderer {

    private final XAxisRenderer mRendererXAxis;
    private Paint mSecondaryGridPaint;
    /**
     * Reused buffer of x/y pairs for the secondary lines; it is reallocated only when the number
     * of secondary values changes.
     */
    private float[] mGetTransformedSecondaryPositionsBuffer;
    private float[] mSecondaryEntries;

    public PSYAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis,
                           Transformer trans, Paint paint, XAxisRenderer rendererXAxis) {
        super(viewPortHandler, yAxis, trans);
        mSecondaryGridPaint = paint;
        mGetTransformedSecondaryPositionsBuffer = new float[2];
        mRendererXAxis = rendererXAxis;
    }

    /**
     * Draws the grid lines belonging to the axis.
     */
    @Override
    public void renderGridLines(Canvas c) {
        if (!mYAxis.isEnabled())
            return;

        if (mYAxis.isDrawGridLinesEnabled()) {
            int clipRestoreCount = c.save();
            c.clipRect(getGridClippingRect());

            // Each line path uses only the y pixel of a pair, drawing across the full content
            // width.
            float[] positions = getTransformedPositions(true);

            mGridPaint.setColor(mYAxis.getGridColor());
            mGridPaint.setStrokeWidth(mYAxis.getGridLineWidth());
            mGridPaint.setPathEffect(mYAxis.getGridDashPathEffect());

            Path gridLinePath = mRenderGridLinesPath;
            gridLinePath.reset();

            // draw the grid
            for (int i = 0; i < positions.length; i += 2) {

                // draw a path because lines don't support dashing on lower android versions
                c.drawPath(linePath(gridLinePath, i, positions), mGridPaint);

                gridLinePath.reset();
            }

            // Draw secondary grid lines
            if (mSecondaryEntries == null) {
                // Computed lazily here because the axis bounds and entries are known only once
                // rendering starts.
                mSecondaryEntries = getSecondaryEntries();
            }
            positions = getTransformedPositions(false);

            for (int i = 0; i < positions.length; i += 2) {

                // draw a path because lines don't support dashing on lower android versions
                c.drawPath(linePath(gridLinePath, i, positions), mSecondaryGridPaint);

                gridLinePath.reset();
            }

            c.restoreToCount(clipRestoreCount);
        }

        if (mYAxis.isDrawZeroLineEnabled()) {
            drawZeroLine(c);
        }

        // The x grid is drawn after the clip is restored, so it is not limited by the y-axis
        // clipping rectangle.
        if (mRendererXAxis != null) {
            mRendererXAxis.renderGridLines(c);
        }
    }

    /**
     * @return pixel positions of the primary or the secondary grid lines.
     */
    protected float[] getTransformedPositions(boolean isPrimary) {
        if (isPrimary) {
            return super.getTransformedPositions();
        } else {
            // Only the odd (y) slots are filled with values before the whole buffer is transformed
            // to pixels in place.
            if (mGetTransformedSecondaryPositionsBuffer.length != mSecondaryEntries.length * 2) {
                mGetTransformedSecondaryPositionsBuffer = new float[mSecondaryEntries.length * 2];
            }
            float[] positions = mGetTransformedSecondaryPositionsBuffer;
            for (int i = 0; i < positions.length; i += 2) {
                positions[i + 1] = mSecondaryEntries[i / 2];
            }

            mTrans.pointValuesToPixel(positions);
            return positions;
        }
    }

    /**
     * Generate secondary line positions
     *
     * @return values every 10 units between the axis bounds that are not primary entries
     */
    protected float[] getSecondaryEntries() {

        // Walks from min + 10 up to, but not including, the maximum in steps of 10. For example,
        // with min 50, max 210 and primary entries 60, 90 and 120, it yields 70, 80, 100, 110, 130
        // up to 200. The binary search requires the entries to be sorted and matches exact floats
        // only, so a primary value at 65 does not suppress 70.
        ArrayList<Float> entries = new ArrayList<>();

        float min = mYAxis.getAxisMinimum();
        for (float v = min + 10; v < mYAxis.getAxisMaximum(); v += 10) {
            if (Arrays.binarySearch(mYAxis.mEntries, v) < 0) {
                entries.add(v);
            }
        }

        float[] entryArray = new float[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            entryArray[i] = entries.get(i);
        }

        return entryArray;
    }
}
