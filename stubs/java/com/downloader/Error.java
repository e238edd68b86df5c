// Stand-in for the PRDownloader library (com.downloader): downloads with OkHttp, reports on the main thread.
package com.downloader;

/** Why a download failed: an HTTP error status from the server, or a connection/file failure. */
public class Error {
    /**
     * Only the text is kept, without the library's server and connection error flags.
     */
    private final String message;

    public Error(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "Error{" + message + "}";
    }
}
