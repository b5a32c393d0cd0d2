package com.garvador;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the ad service (Google Mobile Ads and its GDPR consent form), which is not part of
 * this build: it shows no ads, asks for no consent and gives no banner view.
 */
public class GoogleAdViewUtil {

    public static void getGoogleAdView(Activity activity) {
    }

    public static View disPlayExitBannerAd(Activity activity) {
        return null;
    }

    public static void GDPRnew(Activity activity, boolean forceShow) {
    }
}
