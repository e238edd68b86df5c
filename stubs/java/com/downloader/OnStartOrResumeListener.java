// Stand-in for the PRDownloader library (com.downloader): downloads with OkHttp, reports on the main thread.
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
