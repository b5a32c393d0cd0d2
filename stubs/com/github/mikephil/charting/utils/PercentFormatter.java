package com.github.mikephil.charting.utils;

/**
 * Stand-in for MPAndroidChart's PercentFormatter (the library is not served here): the stand-in
 * charts draw no value texts, so it formats nothing.
 */
public class PercentFormatter implements ValueFormatter {
}
