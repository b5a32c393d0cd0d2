package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's AxisBase (the library is not served here).
 */
public abstract class AxisBase extends ComponentBase {

    public void setDrawGridLines(boolean enabled) {
    }

    public void setGridLineWidth(float width) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }
}
