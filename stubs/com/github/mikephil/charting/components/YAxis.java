package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis (the library is not served here): the stand-in charts draw
 * no axis, so its settings and limit lines have no effect.
 */
public class YAxis extends AxisBase {

    public void setLabelCount(int count, boolean force) {
    }

    public void setStartAtZero(boolean startAtZero) {
    }

    public void addLimitLine(LimitLine line) {
    }

    public void removeAllLimitLines() {
    }
}
