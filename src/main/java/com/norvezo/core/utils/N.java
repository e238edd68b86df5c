/*
 * Static logging and toast helpers. The i overloads write info-level Log entries, and the
 * one-argument form uses a default tag that init can replace. t and toast show messages through
 * one shared Toast object, so a newer message replaces the text of the one already showing. toast
 * compares the current thread's name with "main" and, off that thread, posts the work to the main
 * Looper. tt instead builds a fresh Toast on an Activity's UI thread on each call.
 */
package com.norvezo.core.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

public class N {

    /**
     * Only the one-argument i uses this tag; init changes it for every later call in the process.
     */
    private static String tag_default = "N";

    /**
     * 重新初始化默认tag
     * @param default_tag
     */
    public static void init(String default_tag) {
        N.tag_default =  default_tag;
    }

    public static void i(Object s) {
        // Concatenating with "" turns a null argument into the text "null" instead of throwing.
        Log.i(tag_default, (s + "").toString());
    }

    public static void i(String tag, Object s) {
        Log.i(tag, (s + "").toString());
    }

    public static void i(String tag, Object... s) {
        // Nothing is logged for a null or empty varargs array.
        if (s == null || s.length == 0) {
            return;
        }

        StringBuilder content = new StringBuilder();
        for (Object ss : s) {
            content.append(",");
            content.append(ss != null ? ss.toString() : "");
        }

        if (content.length() > 0) {
            // Each value gets a leading comma and the first comma is then removed, so (a, null, b)
            // logs "a,,b".
            content.deleteCharAt(0);
        }

        Log.i(tag, content.toString());
    }

    /**
     * Shared across calls and threads, and reused so each new message only updates the text of the
     * existing toast.
     */
    private static Toast mToast;

    public static void t(Context context, String msg) {
        //用同一个Toast对象来显示，新消息直接替换上一条消息
        toast(context.getApplicationContext(), msg);
    }

    private static void toast(final Context context, final String msg) {
        if (msg == null || context == null) {
            return;
        }

        if (Thread.currentThread().getName().equals(THREAD_MAIN_NAME)) {
            if (mToast == null) {

                mToast = Toast.makeText(context,msg, Toast.LENGTH_SHORT);
            } else {
                mToast.setText(msg);
            }
            // Only this main-thread path moves the toast to the top with a 100-pixel y offset; the
            // posted path keeps the default position.
            mToast.setGravity(Gravity.TOP, 0, 100);
            mToast.show();
        }else {//非UI主线程    //解决Can't create handler inside thread that has not called Looper.prepare()

            // Toast needs a Looper, so the toast is built and shown on the main thread's.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mToast == null) {
                        mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                    } else {
                        mToast.setText(msg);
                    }
                    mToast.show();
                }
            });
        }
    }

    private static String THREAD_MAIN_NAME = "main";
    public static void tt(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
