package ru.zalmevia.mobile.patient.rhsbadgedcontrols.examination;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Data renderer of {@link PSLineChart}. It draws the data sets the way the base line renderer
 * does.
 */
public class PSChartRenderer extends LineChartRenderer {

    public PSChartRenderer(LineDataProvider chart, ChartAnimator animator,
                           ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }
}
