package com.ss.android.socialbase.downloader.exception;

/** Thrown from a progress callback to make the current transfer start over. */
public class DownloadRetryException extends Exception {
    public DownloadRetryException(String message) {
        super(message);
    }
}
