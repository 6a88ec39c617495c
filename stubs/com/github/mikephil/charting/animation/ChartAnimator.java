// Stand-in for MPAndroidChart's ChartAnimator: the animation state a chart hands to its renderers; this chart plays no animations.
package com.github.mikephil.charting.animation;

public class ChartAnimator {
}
