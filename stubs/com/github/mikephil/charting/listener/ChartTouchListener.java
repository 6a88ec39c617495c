// Stand-in for MPAndroidChart's ChartTouchListener: turns touches on a chart into drag, pinch zoom, double tap zoom and tap highlighting, and reports them to the chart's gesture listener.
package com.github.mikephil.charting.listener;

import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;

/**
 * Built here on Android's gesture detectors, unlike MPAndroidChart, whose ChartTouchListener is
 * abstract and leaves the touch handling to BarLineChartTouchListener.
 */
public class ChartTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    public enum ChartGesture {
        NONE, DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }

    private static final float DOUBLE_TAP_ZOOM = 1.4f;

    private final LineChart mChart;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;
    private ChartGesture mLastGesture = ChartGesture.NONE;
    private MotionEvent mCurrentEvent;

    public ChartTouchListener(LineChart chart) {
        mChart = chart;
        mGestureDetector = new GestureDetector(chart.getContext(), this);
        mScaleGestureDetector = new ScaleGestureDetector(chart.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scaleX = mChart.isScaleXEnabled() ? detector.getScaleFactor() : 1f;
                        float scaleY = mChart.isScaleYEnabled() ? detector.getScaleFactor() : 1f;
                        mChart.zoom(scaleX, scaleY, detector.getFocusX(), detector.getFocusY());
                        mLastGesture = scaleY == 1f ? ChartGesture.X_ZOOM
                                : scaleX == 1f ? ChartGesture.Y_ZOOM : ChartGesture.PINCH_ZOOM;
                        OnChartGestureListener listener = mChart.getOnChartGestureListener();
                        if (listener != null) {
                            listener.onChartScale(mCurrentEvent, scaleX, scaleY);
                        }
                        return true;
                    }
                });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        OnChartGestureListener listener = mChart.getOnChartGestureListener();
        mCurrentEvent = event;

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastGesture = ChartGesture.NONE;
            if (listener != null) {
                listener.onChartGestureStart(event, mLastGesture);
            }
        }

        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (listener != null) {
                listener.onChartGestureEnd(event, mLastGesture);
            }
        }
        return true;
    }

    /**
     * Moves the chart even when dragging is turned off and stops dead on release, where
     * MPAndroidChart checks isDragEnabled and by default lets a drag glide to a stop.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mScaleGestureDetector.isInProgress()) {
            return false;
        }
        mLastGesture = ChartGesture.DRAG;
        Matrix matrix = new Matrix(mChart.getViewPortHandler().getMatrixTouch());
        matrix.postTranslate(-distanceX, -distanceY);
        mChart.getViewPortHandler().refresh(matrix, mChart, true);

        OnChartGestureListener listener = mChart.getOnChartGestureListener();
        if (listener != null) {
            listener.onChartTranslate(e2, -distanceX, -distanceY);
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        mLastGesture = ChartGesture.SINGLE_TAP;
        OnChartGestureListener listener = mChart.getOnChartGestureListener();
        if (listener != null) {
            listener.onChartSingleTapped(e);
        }
        // Highlights on every tap, where MPAndroidChart instead clears the highlight when the tap
        // picks the value that is already highlighted.
        if (mChart.isHighlightPerTapEnabled()) {
            mChart.highlightValue(mChart.getHighlightByTouchPoint(e.getX(), e.getY()), true);
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        mLastGesture = ChartGesture.DOUBLE_TAP;
        OnChartGestureListener listener = mChart.getOnChartGestureListener();
        if (listener != null) {
            listener.onChartDoubleTapped(e);
        }
        if (mChart.isDoubleTapToZoomEnabled()) {
            mChart.zoom(mChart.isScaleXEnabled() ? DOUBLE_TAP_ZOOM : 1f,
                    mChart.isScaleYEnabled() ? DOUBLE_TAP_ZOOM : 1f, e.getX(), e.getY());
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        mLastGesture = ChartGesture.LONG_PRESS;
        OnChartGestureListener listener = mChart.getOnChartGestureListener();
        if (listener != null) {
            listener.onChartLongPressed(e);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        mLastGesture = ChartGesture.FLING;
        OnChartGestureListener listener = mChart.getOnChartGestureListener();
        if (listener != null) {
            listener.onChartFling(e1, e2, velocityX, velocityY);
        }
        return true;
    }
}
