/*
 * Rescales one activity's display metrics so that a fixed design size fills the screen. The target
 * density is the screen's pixels divided by 360 (width) or 640 (height), and only the activity's
 * metrics are overwritten, leaving the application's values intact. Only dp conversions made after
 * the call see the new values.
 */
package com.norvezo.bhshare.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen adaptation: the activity's density is set so that the screen is 360dp wide, or 640dp
 * high when adapting by "height".
 */
public class Density {

    private static final float DESIGN_WIDTH = 360f;
    private static final float DESIGN_HEIGHT = 640f;

    public static void setOrientation(Activity activity, String orientation) {
        DisplayMetrics appMetrics = activity.getApplication().getResources().getDisplayMetrics();
        float targetDensity;
        if ("height".equals(orientation)) {
            targetDensity = appMetrics.heightPixels / DESIGN_HEIGHT;
        } else {
            targetDensity = appMetrics.widthPixels / DESIGN_WIDTH;
        }
        // Keeps the user's font scale.
        float targetScaledDensity = targetDensity * (appMetrics.scaledDensity / appMetrics.density);

        DisplayMetrics activityMetrics = activity.getResources().getDisplayMetrics();
        activityMetrics.density = targetDensity;
        activityMetrics.scaledDensity = targetScaledDensity;
        // DENSITY_DEFAULT is 160, so a 1080px-wide screen gives density 3.0 and densityDpi 480.
        activityMetrics.densityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * targetDensity);
    }
}
