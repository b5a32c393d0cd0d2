package com.garvador;

import android.app.NotificationChannel;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Small helpers for calls that need a newer API level.
 */
public final class ApiModelHelper {

    /** Colour lookup; the context overload only exists from API 23. */
    public static int getColor(AppCompatActivity activity, int colorRes) {
        // Needs API 23 or later. Callers must check the version before calling.
        return activity.getColor(colorRes);
    }

    /** Notification channels only exist from API 26. */
    public static NotificationChannel createNotificationChannel(
            String id, CharSequence name, int importance) {
        // Needs API 26 or later. Calling it on older devices fails, so callers must check the
        // version first.
        return new NotificationChannel(id, name, importance);
    }

    /** Does nothing. */
    public static void noOp() {}
}
