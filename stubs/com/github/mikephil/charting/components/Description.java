// Stand-in for MPAndroidChart's Description: only its settings are kept; this chart draws no description.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
