/*
 * Thread helpers: runChildThread queues work on one static pool, so at most five tasks run at
 * once, and runUiThread hands work to the given Activity's main thread.
 */
package com.norvezo.bhshare.utils;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {

    // 线程池中有5个线程
    public static ExecutorService pool = Executors.newFixedThreadPool(5);

    public static void runChildThread(Runnable runnable) {
        pool.execute(runnable);
    }

    // 切换到主线程
    public static void runUiThread(Activity context, Runnable runnable) {
        context.runOnUiThread(runnable);
    }
}
