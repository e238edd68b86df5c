/*
 * Reads the display's full pixel size through Display.getRealMetrics, looked up by reflection.
 * Unlike getMetrics, getRealMetrics does not subtract the system bars.
 */
package com.norvezo.bhshare.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DisplayUtil {

    /**
     * Real screen size in px, status and navigation bars included: {width, height}.
     */
    public static int[] getScreen(Activity activity) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // Lookup by name throws NoSuchMethodException where the platform lacks the method. The
        // caller receives it, along with any invocation failure.
        Method getRealMetrics = Display.class.getMethod("getRealMetrics", DisplayMetrics.class);
        getRealMetrics.invoke(display, metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
