/*
 * Shows short toasts through one shared Toast built on the application context; later calls
 * replace its text and show it again rather than stacking toasts.
 */
package com.norvezo.bhshare.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    private static Toast toast;

    public static void showToast(Context mContext, String msg) {
        if (toast == null) {
            toast = Toast.makeText(mContext.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }
}
