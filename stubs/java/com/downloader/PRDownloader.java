// Stand-in for the PRDownloader library (com.downloader): downloads with OkHttp, reports on the main thread.
package com.downloader;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;

public class PRDownloader {
    private static OkHttpClient client;
    private static final Map<Integer, DownloadRequest> running = new ConcurrentHashMap<>();

    public static void initialize(Context context) {
        // The context is ignored here, unlike in the library, which stores it.
        if (client == null) client = new OkHttpClient();
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(client, url, dirPath, fileName);
    }

    /** Cancels every running download; each one reports onCancel. */
    public static void cancelAll() {
        for (DownloadRequest request : running.values()) {
            request.cancel();
        }
    }

    static void started(int id, DownloadRequest request) {
        running.put(id, request);
    }

    static void finished(int id) {
        running.remove(id);
    }
}
