package com.github.mikephil.charting.highlight;

/**
 * Stand-in for MPAndroidChart's Highlight (the library is not served here): the tapped entry a
 * stand-in chart reports; the app reads nothing from it.
 */
public class Highlight {
}
