// Stand-in for MPAndroidChart's Legend: only its settings are kept; this chart draws no legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
