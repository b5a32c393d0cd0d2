package com.github.mikephil.charting.animation;

/**
 * Stand-in for MPAndroidChart's Easing (the library is not served here): only the option the app
 * names. The stand-in charts do not animate.
 */
public class Easing {

    public enum EasingOption {
        EaseInOutQuad
    }
}
