package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's LimitLine (the library is not served here): the stand-in charts
 * draw no limit lines, so its value, label and styling have no effect.
 */
public class LimitLine extends ComponentBase {

    public enum LimitLabelPosition {
        POS_RIGHT
    }

    public LimitLine(float limit, String label) {
    }

    public void setLineWidth(float width) {
    }

    public void setLineColor(int color) {
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
    }

    public void setLabelPosition(LimitLabelPosition position) {
    }
}
