package com.github.mikephil.charting.utils;

/**
 * Stand-in for MPAndroidChart's ValueFormatter (the library is not served here): what a chart
 * would turn its values into text with.
 */
public interface ValueFormatter {
}
