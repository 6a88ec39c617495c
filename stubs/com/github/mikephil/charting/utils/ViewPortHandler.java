// Stand-in for MPAndroidChart's ViewPortHandler: the chart size, the content area inside the offsets, and the touch matrix (zoom and pan) kept within the scale limits.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

public class ViewPortHandler {

    private final Matrix mMatrixTouch = new Matrix();
    private final RectF mContentRect = new RectF();
    private final float[] mMatrixValues = new float[9];

    private float mChartWidth;
    private float mChartHeight;

    private float mOffsetLeft;
    private float mOffsetTop;
    private float mOffsetRight;
    private float mOffsetBottom;

    private float mMinScaleX = 1f;
    private float mMaxScaleX = Float.MAX_VALUE;

    public void setChartDimens(float width, float height) {
        mChartWidth = width;
        mChartHeight = height;
        restrainViewPort(mOffsetLeft, mOffsetTop, mOffsetRight, mOffsetBottom);
        limitTransAndScale();
    }

    /**
     * Stores the offsets in pixels; the content area is the chart minus them.
     */
    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        mOffsetLeft = offsetLeft;
        mOffsetTop = offsetTop;
        mOffsetRight = offsetRight;
        mOffsetBottom = offsetBottom;
        mContentRect.set(offsetLeft, offsetTop, mChartWidth - offsetRight, mChartHeight - offsetBottom);
    }

    public float offsetLeft() {
        return mOffsetLeft;
    }

    public float offsetTop() {
        return mOffsetTop;
    }

    public float offsetRight() {
        return mOffsetRight;
    }

    public float offsetBottom() {
        return mOffsetBottom;
    }

    public float contentLeft() {
        return mContentRect.left;
    }

    public float contentTop() {
        return mContentRect.top;
    }

    public float contentRight() {
        return mContentRect.right;
    }

    public float contentBottom() {
        return mContentRect.bottom;
    }

    public float contentWidth() {
        return mContentRect.width();
    }

    public float contentHeight() {
        return mContentRect.height();
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public float getChartHeight() {
        return mChartHeight;
    }

    public Matrix getMatrixTouch() {
        return mMatrixTouch;
    }

    /**
     * Takes a copy of the given touch matrix, keeps it within the limits and optionally redraws
     * the chart.
     */
    public void refresh(Matrix newMatrix, View chart, boolean invalidate) {
        mMatrixTouch.set(newMatrix);
        limitTransAndScale();
        if (invalidate) {
            chart.invalidate();
        }
    }

    public void setMinimumScaleX(float xScale) {
        mMinScaleX = Math.max(1f, xScale);
        limitTransAndScale();
    }

    public void setMaximumScaleX(float xScale) {
        mMaxScaleX = xScale;
        limitTransAndScale();
    }

    /**
     * The touch matrix works on points relative to the content's bottom left corner (y grows
     * upwards as negative values), so the scaled content must still cover the whole content area.
     */
    private void limitTransAndScale() {
        mMatrixTouch.getValues(mMatrixValues);

        float scaleX = Math.max(mMinScaleX, Math.min(mMaxScaleX, mMatrixValues[Matrix.MSCALE_X]));
        float scaleY = Math.max(1f, mMatrixValues[Matrix.MSCALE_Y]);
        float width = Math.max(0f, contentWidth());
        float height = Math.max(0f, contentHeight());

        float minTransX = -width * (scaleX - 1f);
        float maxTransY = height * (scaleY - 1f);

        mMatrixValues[Matrix.MSCALE_X] = scaleX;
        mMatrixValues[Matrix.MSCALE_Y] = scaleY;
        mMatrixValues[Matrix.MTRANS_X] = Math.min(Math.max(mMatrixValues[Matrix.MTRANS_X], minTransX), 0f);
        mMatrixValues[Matrix.MTRANS_Y] = Math.max(Math.min(mMatrixValues[Matrix.MTRANS_Y], maxTransY), 0f);

        mMatrixTouch.setValues(mMatrixValues);
    }
}
