/*
 * Reads and writes strings in one private SharedPreferences file, shared by every caller of this
 * class.
 */
package com.norvezo.bhshare.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

    private static final String FILE_NAME = "bhshare";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply() writes to disk in the background. The new value is visible to getString at once.
        getPreferences(context).edit().putString(key, value).apply();
    }
}
