/*
 * The line style setters here do nothing, unlike MPAndroidChart, which keeps each setting for
 * drawing the line.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineDataSet (the library is not served here).
 */
public class LineDataSet extends DataSet<Entry> {

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setLineWidth(float width) {
    }

    public void setCircleSize(float size) {
    }

    public void setCircleColor(int color) {
    }

    public void setDrawCubic(boolean enabled) {
    }

    public void setDrawFilled(boolean enabled) {
    }

    public void setDrawCircles(boolean enabled) {
    }
}
