package com.github.mikephil.charting.utils;

/**
 * Stand-in for MPAndroidChart's ValueFormatter (the library is not served here): turns a value
 * into the text shown for it.
 */
public interface ValueFormatter {

    String getFormattedValue(float value);
}
