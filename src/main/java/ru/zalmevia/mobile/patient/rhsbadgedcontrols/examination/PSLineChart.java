/*
 * Extends the MPAndroidChart line chart to draw a fixed-axis chart with overlays around the
 * library's own drawing: a filled horizontal band behind the data, short marks at the bottom edge
 * and dashed full-height lines above it, and axis lines drawn again last. The visible data set is
 * only an invisible two-point placeholder that sets the x range. The paints are created in init(),
 * which the superclass constructors call. configure() then installs PSChartRenderer and
 * PSYAxisRenderer and applies ChartConfig. appendWidthIfNecessary and moveChartIfNecessary read
 * that stored config, so configure must run first. Overlay state is set by setters and read on
 * every onDraw.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.examination;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;

public class PSLineChart extends LineChart {

    private Paint mYAxisSafeZonePaint;
    private Paint mYAxisSecondaryGridPaint;
    private Paint mXAxisMoveLinePaint;
    private Paint mYAxisReconnectLinePaint;
    private Path mReconnectLinePath;

    /**
     * Band limits in left-axis value units, not pixels; when both are zero or below, no band is
     * drawn.
     */
    private float mAreaTop;
    private float mAreaBottom;
    /**
     * Reused point buffer for the band; only indexes 1 and 3 (the y values) are ever set, so the x
     * slots stay zero.
     */
    private float[] pts;
    private ArrayList<Float> mMovePoints;
    private ArrayList<Float> mReconnectPoints;
    private HighlightArea mHighlightArea;

    private ChartConfig mChartConfig;
    /**
     * Pixel height of each bottom mark; it starts as a dimension resource and becomes 30 when
     * ignoreDensity is set.
     */
    private float mVerticalLineHeight;

    /**
     * Once true, calculateOffsets keeps the offsets given to setViewPortOffsets instead of
     * recomputing them from the axis labels.
     */
    private boolean mCustomViewPortEnabled;

    public PSLineChart(Context context) {
        super(context);
    }

    public PSLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PSLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();

        final float moveLineWidth = getResources().getDimension(R.dimen.fhr_move_line_width);
        final float reconnectLineWidth = getResources().getDimension(R.dimen.fhr_reconnect_line_width);

        mVerticalLineHeight = getResources().getDimension(R.dimen.fhr_move_line_height);

        mYAxisSafeZonePaint = new Paint();
        mYAxisSafeZonePaint.setStyle(Paint.Style.FILL);
        mYAxisSafeZonePaint.setColor(ContextCompat.getColor(getContext(), R.color.colorResearchFhrLimitLine));
        pts = new float[4];

        mXAxisMoveLinePaint = new Paint();
        mXAxisMoveLinePaint.setStyle(Paint.Style.STROKE);
        mXAxisMoveLinePaint.setColor(ContextCompat.getColor(getContext(), R.color.colorResearchMoveLine));
        mXAxisMoveLinePaint.setStrokeWidth(moveLineWidth);

        mYAxisReconnectLinePaint = new Paint();
        mYAxisReconnectLinePaint.setAntiAlias(true);
        mYAxisReconnectLinePaint.setDither(true);
        mYAxisReconnectLinePaint.setColor(ContextCompat.getColor(getContext(), R.color.colorTOCOValue));
        mYAxisReconnectLinePaint.setStyle(Paint.Style.STROKE);
        // The dash and gap lengths equal the stroke width, so the dash pattern scales with the
        // line thickness.
        mYAxisReconnectLinePaint.setPathEffect(new DashPathEffect(new float[]{reconnectLineWidth, reconnectLineWidth}, 0));
        mYAxisReconnectLinePaint.setStrokeWidth(reconnectLineWidth);

        mYAxisSecondaryGridPaint = new Paint();
        mYAxisSecondaryGridPaint.setStyle(Paint.Style.STROKE);

        mReconnectLinePath = new Path();
    }

    /**
     * Must be called once before use, since several later methods read mChartConfig.
     */
    public void configure(ChartConfig chartConfig) {
        this.mChartConfig = chartConfig;

        setRenderer(new PSChartRenderer(this, getAnimator(), getViewPortHandler()));

        setTouchEnabled(true);
        setHighlightPerDragEnabled(false);
        setHighlightPerTapEnabled(true);
        setDragDecelerationEnabled(false);
        setDescription(null);
        getLegend().setEnabled(false);

        setScaleYEnabled(false);
        setScaleXEnabled(true);
        setDoubleTapToZoomEnabled(false);

        List<Entry> initialList = new ArrayList<>();

        initialList.add(new Entry(0, 0));
        // The invisible placeholder spans from 0 to max(mDataLength, mMaxEntriesInitial). For
        // example, a length of 300 with a limit of 600 gives points at 0 and 600, so the x axis
        // covers at least the initial window even with no real data.
        initialList.add(new Entry(chartConfig.mDataLength > chartConfig.mMaxEntriesInitial
                ? chartConfig.mDataLength
                : chartConfig.mMaxEntriesInitial, 0));

        LineDataSet set1 = new LineDataSet(initialList, null);
        set1.setVisible(false);
        set1.setHighlightEnabled(false);
        LineData data = new LineData(set1);

        XAxis xAxis = getXAxis();
        YAxis yAxis = getAxis(YAxis.AxisDependency.LEFT);

        float axisLineWidth = chartConfig.mGridWidth;
        float gridLineWidth = chartConfig.mGridWidth;

        // In this mode fixed pixel sizes replace the density-scaled resources. The grid width is
        // truncated to an int before conversion, and the axis line is made twice the grid width.
        if (chartConfig.ignoreDensity) {
            mVerticalLineHeight = 30;

            int roundAxeWidth = (int) chartConfig.mGridWidth;
            float roundGridWidth = PSCommonUtils.convertPixelsToDp(roundAxeWidth);

            axisLineWidth = roundGridWidth * 2; //ось координат вдвое толще линий сетки
            gridLineWidth = roundGridWidth;

            float textSizePx = PSCommonUtils.convertPixelsToDp(22);
            float axisPadding = PSCommonUtils.convertPixelsToDp(6);

            mXAxisMoveLinePaint.setStrokeWidth(6f);
            mYAxisReconnectLinePaint.setStrokeWidth(4f);
            mYAxisReconnectLinePaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));

            // This calls the overridden setViewPortOffsets, so it also switches on the custom
            // view-port flag.
            setViewPortOffsets(50, 0, 34, 35);

            yAxis.setCenterAxisLabels(false);
            yAxis.setXOffset(axisPadding);
            xAxis.setYOffset(axisPadding);
            yAxis.setTextSize(textSizePx);
            xAxis.setTextSize(textSizePx);

            // The x maximum is max(mDataLength, mMinEntriesInitial), which can override the span
            // set by the placeholder entries above.
            xAxis.setAxisMaximum(chartConfig.mDataLength > chartConfig.mMinEntriesInitial
                    ? chartConfig.mDataLength
                    : chartConfig.mMinEntriesInitial);
        }

        xAxis.setLabelCount(chartConfig.mXLabelCount, chartConfig.forceLabelCount);

        // The library's setLabelCount caps the count at 25, so larger forced counts are written
        // into the private field by reflection. If that fails, the capped value stays and only a
        // stack trace is printed.
        if (chartConfig.mXLabelCount > 25 && chartConfig.forceLabelCount) {
            //формируем отображение на ось X большего количества меток, чем 25
            try {
                Field field = AxisBase.class.getDeclaredField("mLabelCount");
                field.setAccessible(true);
                field.setInt(xAxis, chartConfig.mXLabelCount);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        xAxis.setAvoidFirstLastClipping(false);

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(chartConfig.mAxisLineColor);
        xAxis.setGridColor(chartConfig.mColorGrid);
        xAxis.setGridLineWidth(gridLineWidth);
        xAxis.setAxisLineWidth(axisLineWidth);
        xAxis.setTextColor(chartConfig.mAxisLabelTextColor);

        //Установка линии разделения
        mYAxisSecondaryGridPaint.setColor(chartConfig.mColorSecondaryGrid);
        // The grid width is truncated to whole dp before conversion to pixels, so 1.5 becomes 1
        // dp.
        mYAxisSecondaryGridPaint.setStrokeWidth(PSCommonUtils.convertDpToPixels((int) gridLineWidth));

        // The x-axis renderer is passed in so the y renderer can draw the x grid lines during its
        // own grid pass.
        setRendererLeftYAxis(new PSYAxisRenderer(getViewPortHandler(),
                yAxis, mLeftAxisTransformer, mYAxisSecondaryGridPaint, getRendererXAxis()));

        yAxis.setAxisLineColor(chartConfig.mAxisLineColor);
        yAxis.setGridColor(chartConfig.mColorGrid);
        yAxis.setGridLineWidth(gridLineWidth);
        yAxis.setAxisLineWidth(axisLineWidth);
        yAxis.setDrawLabels(true);
        yAxis.setTextColor(chartConfig.mAxisLabelTextColor);

        YAxis rYAxis = getAxis(YAxis.AxisDependency.RIGHT);
        rYAxis.setEnabled(false);

        xAxis.setDrawLabels(chartConfig.mDrawLabels);
        xAxis.setValueFormatter(mChartConfig.mXValueFormatter);

        yAxis.setAxisMinimum(chartConfig.mYAxisMin);
        yAxis.setAxisMaximum(chartConfig.mYAxisMax);
        yAxis.setLabelCount(chartConfig.mYLabelCount);

        if (chartConfig.typeface != null) {
            yAxis.setTypeface(chartConfig.typeface);
            xAxis.setTypeface(chartConfig.typeface);
            data.setValueTypeface(chartConfig.typeface);
        }

        // The visible-range limits are set after setData, because they are derived from the
        // current x range. The 10× horizontal zoom is applied afterwards, so those limits bound
        // the resulting scale.
        setData(data);
        setVisibleXRangeMaximum(chartConfig.mMaxEntriesInitial);
        setVisibleXRangeMinimum(chartConfig.mMinEntriesInitial);
        zoom(10, 1, 0, 0);
    }

    /**
     * The band is drawn before the library pass so the data lines cover it, and the vertical lines
     * are drawn after so they sit on top of the data.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawHighlightedRect(canvas);
        super.onDraw(canvas);
        drawVerticalLines(canvas);

        // Отрисовка X оси перемещена после отрисовки данных, чтобы она не перекрывалась
        mXAxisRenderer.renderAxisLine(canvas);
        mAxisRendererLeft.renderAxisLine(canvas);
        mAxisRendererRight.renderAxisLine(canvas);
    }

    public void setHighlightedRange(float areaTop, float areaBottom) {
        mAreaTop = areaTop;
        mAreaBottom = areaBottom;
    }

    public void setMovePoints(ArrayList<Float> points) {
        mMovePoints = points;
    }

    public ArrayList<Float> getMovePoints() {
        return mMovePoints;
    }

    public void setReconnectPoints(ArrayList<Float> points) {
        mReconnectPoints = points;
    }

    public void setHighlightedZoneColor(int color) {
        mYAxisSafeZonePaint.setColor(color);
    }

    public HighlightArea getHighlightArea() {
        return mHighlightArea;
    }

    public void setHighlightArea(HighlightArea highlightArea) {
        mHighlightArea = highlightArea;

        setHighlightedRange(mHighlightArea.mTop, mHighlightArea.mBottom);
        setHighlightedZoneColor(mHighlightArea.mColor);
    }

    public void hideLeftYAxis() {
        YAxis leftYAxis = getAxis(YAxis.AxisDependency.LEFT);
        leftYAxis.setDrawLabels(false);
    }

    public ChartConfig getChartConfig() {
        return mChartConfig;
    }

    /**
     * Позволяет задать собственные координаты контентной части графика
     *
     * @param left   – смещение в пикселях левой границы
     * @param top    – смещение в пикселях верхней границы
     * @param right  – смещение в пикселях правой границы
     * @param bottom – смещение в пикселях нижней границы
     */
    @Override
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        // Unlike the library version, the offsets and matrices are applied immediately. The flag
        // makes later layout passes keep them.
        mCustomViewPortEnabled = true;
        mViewPortHandler.restrainViewPort(left, top, right, bottom);
        prepareOffsetMatrix();
        prepareValuePxMatrix();
    }

    @Override
    public void calculateOffsets() {
        if (!mCustomViewPortEnabled) {
            super.calculateOffsets();
        } else {
            prepareOffsetMatrix();
            prepareValuePxMatrix();
        }
    }

    /**
     * Extends the x axis once a point gets within 15 units of its end. For example, with a maximum
     * of 600 and a point at 590, 585 < 590 gives a new maximum of 605. The range limits are
     * reapplied because they are computed from the axis range.
     */
    public void appendWidthIfNecessary(float point) {
        XAxis xAxis = getXAxis();
        float maximumAxis = xAxis.getAxisMaximum();

        final float leftSpace = 15;

        if (maximumAxis - leftSpace < point) {
            float newMaximum = point + leftSpace;
            xAxis.setAxisMaximum(newMaximum);

            setVisibleXRangeMaximum(mChartConfig.mMaxEntriesInitial);
            setVisibleXRangeMinimum(mChartConfig.mMinEntriesInitial);
        }
    }

    /**
     * Compares the point with the width of the visible range, not with its current left edge. For
     * example, with a range of 100 and a point at 200, the view moves to 105, leaving the point 5
     * units from the right edge.
     */
    public void moveChartIfNecessary(float point) {
        float visibleRange = getVisibleXRange();
        float leftSpace = 15;

        if (visibleRange - leftSpace < point) {
            float newTranslate = point - visibleRange + 5;
            moveViewToX(newTranslate);

            setVisibleXRangeMaximum(mChartConfig.mMaxEntriesInitial);
            setVisibleXRangeMinimum(mChartConfig.mMinEntriesInitial);
        }
    }

    /**
     * Calls the superclass directly, so the custom flag is not set. The top and bottom offsets are
     * kept, and the sides become 24 dp and 16 dp.
     */
    public void fixOffsets() {
        ViewPortHandler vh = getViewPortHandler();
        super.setViewPortOffsets(PSCommonUtils.convertDpToPixels(24), vh.offsetTop(), PSCommonUtils.convertDpToPixels(16), vh.offsetBottom());
    }

    /**
     * The band's y values are converted to pixels in place through the left-axis transformer.
     * Drawing is clipped to the content rectangle so a band beyond the axis range does not spill
     * over the labels.
     */
    private void drawHighlightedRect(Canvas canvas) {
        if (mAreaTop <= 0 && mAreaBottom <= 0) {
            return;
        }

        canvas.save();
        canvas.clipRect(mViewPortHandler.contentLeft(), mViewPortHandler.contentTop(),
                mViewPortHandler.contentRight(), mViewPortHandler.contentBottom());
        pts[1] = mAreaTop;
        pts[3] = mAreaBottom;

        mLeftAxisTransformer.pointValuesToPixel(pts);

        canvas.drawRect(mViewPortHandler.contentLeft(),
                pts[1], mViewPortHandler.contentRight(),
                pts[3], mYAxisSafeZonePaint);

        canvas.restore();
    }

    /**
     * Point values are x values in chart units; the y of 0 passed to the transformer is ignored.
     * Move marks rise mVerticalLineHeight pixels from the content bottom. Reconnect lines span the
     * full height and are collected into one rewound path, which is drawn with a single dashed
     * stroke.
     */
    private void drawVerticalLines(Canvas canvas) {
        Transformer transformer = getTransformer(YAxis.AxisDependency.LEFT);

        canvas.save();
        canvas.clipRect(mViewPortHandler.contentLeft(), mViewPortHandler.contentTop(),
                mViewPortHandler.contentRight(), mViewPortHandler.contentBottom());

        if(mMovePoints != null) {
            for (Float point : mMovePoints) {
                MPPointD coords = transformer.getPixelForValues(point, 0);

                float bottom = mViewPortHandler.contentBottom();
                float top = mViewPortHandler.contentBottom() - mVerticalLineHeight;

                canvas.drawLine((float) coords.x, top, (float) coords.x, bottom, mXAxisMoveLinePaint);
            }
        }

        if(mReconnectPoints != null) {
            mReconnectLinePath.rewind();

            for (Float point : mReconnectPoints) {
                MPPointD coords = transformer.getPixelForValues(point, 0);

                mReconnectLinePath.moveTo((float) coords.x, mViewPortHandler.contentBottom());
                mReconnectLinePath.lineTo((float) coords.x, mViewPortHandler.contentTop());
            }

            canvas.drawPath(mReconnectLinePath, mYAxisReconnectLinePaint);
        }

        canvas.restore();
    }

    /**
     * Holder for the band colour and its value range; setHighlightArea reads its private fields
     * directly.
     */
    public static class HighlightArea {
        private int mColor;
        private float mTop;
        private float mBottom;

        public HighlightArea(int color, float top, float bottom) {
            mColor = color;
            mTop = top;
            mBottom = bottom;
        }
    }
}
