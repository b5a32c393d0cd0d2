package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's YAxis (the library is not served here): keeps its limit lines.
 */
public class YAxis extends AxisBase {

    private final List<LimitLine> limitLines = new ArrayList<LimitLine>();

    public void setLabelCount(int count, boolean force) {
    }

    public void setStartAtZero(boolean startAtZero) {
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }
}
