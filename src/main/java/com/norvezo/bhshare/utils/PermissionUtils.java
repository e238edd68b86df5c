/*
 * Tells whether this app is not in the foreground. It finds the app's own entry among the running
 * processes and compares that entry's importance. A null list or no matching entry counts as
 * background.
 */
package com.norvezo.bhshare.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class PermissionUtils {

    /**
     * True unless this app's process is the foreground one.
     */
    public static boolean isBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Matched on the exact package name, so a secondary process named with a suffix is
            // never the one checked.
            if (process.processName.equals(context.getPackageName())) {
                return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return true;
    }
}
