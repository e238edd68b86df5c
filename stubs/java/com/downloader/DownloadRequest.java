// Stand-in for the PRDownloader library (com.downloader): downloads with OkHttp, reports on the main thread.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One download: bytes go to "fileName.temp" in dirPath, renamed to fileName when complete, so the
 * final name only ever holds a whole file. Every listener is called on the main thread.
 */
public class DownloadRequest {
    private static final AtomicInteger nextId = new AtomicInteger();
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final OkHttpClient client;
    private final String url, dirPath, fileName;
    private OnStartOrResumeListener startOrResumeListener;
    private OnPauseListener pauseListener;
    private OnCancelListener cancelListener;
    private OnProgressListener progressListener;
    private OnDownloadListener downloadListener;
    private int id;
    private volatile boolean cancelled;
    private volatile Call call;

    DownloadRequest(OkHttpClient client, String url, String dirPath, String fileName) {
        this.client = client;
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        startOrResumeListener = listener;
        return this;
    }

    /** Kept for the API; this stand-in never pauses, so it is never called. */
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        pauseListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        cancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public int start(OnDownloadListener listener) {
        downloadListener = listener;
        // Ids here count up from 1 with each start; the library derives the id from the url,
        // folder and file name.
        id = nextId.incrementAndGet();
        PRDownloader.started(id, this);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download();
            }
        });
        return id;
    }

    void cancel() {
        cancelled = true;
        Call c = call;
        if (c != null) c.cancel();
    }

    private void download() {
        File dir = new File(dirPath);
        File temp = new File(dir, fileName + ".temp");
        String failure = null;
        try {
            if (cancelled) return;
            post(new Runnable() {
                @Override
                public void run() {
                    if (startOrResumeListener != null) startOrResumeListener.onStartOrResume();
                }
            });
            call = client.newCall(new Request.Builder().url(url).build());
            if (cancelled) return;
            // Each start sends a plain GET with no Range header, and the temp file is opened for
            // overwrite. A download therefore always restarts from byte zero, unlike the library,
            // which can resume a partial file.
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) {
                    failure = "server responded " + response.code();
                    return;
                }
                ResponseBody body = response.body();
                final long total = body.contentLength();
                dir.mkdirs();
                long done = 0;
                long lastReport = 0;
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= 100 || done == total) {
                            lastReport = now;
                            reportProgress(done, total);
                        }
                    }
                }
                if (cancelled) return;
                if (!temp.renameTo(new File(dir, fileName))) failure = "cannot rename " + temp;
            }
        } catch (Exception e) {
            failure = e.toString();
        } finally {
            PRDownloader.finished(id);
            finish(temp, failure);
        }
    }

    private void finish(File temp, final String failure) {
        if (cancelled || failure != null) temp.delete();
        post(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    if (cancelListener != null) cancelListener.onCancel();
                } else if (failure != null) {
                    if (downloadListener != null) downloadListener.onError(new Error(failure));
                } else if (downloadListener != null) {
                    downloadListener.onDownloadComplete();
                }
            }
        });
    }

    private void reportProgress(final long current, final long total) {
        post(new Runnable() {
            @Override
            public void run() {
                if (progressListener != null) progressListener.onProgress(new Progress(current, total));
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
