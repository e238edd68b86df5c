// Stand-in for the PRDownloader library (com.downloader): downloads with OkHttp, reports on the main thread.
package com.downloader;

import okhttp3.OkHttpClient;

public class DownloadRequestBuilder {
    private final OkHttpClient client;
    private final String url, dirPath, fileName;

    DownloadRequestBuilder(OkHttpClient client, String url, String dirPath, String fileName) {
        this.client = client;
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest build() {
        return new DownloadRequest(client, url, dirPath, fileName);
    }
}
