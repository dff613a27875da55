package com.ss.android.socialbase.downloader.exception;

/** The task can no longer keep downloading. */
public class DownloadStopException extends BaseException {
    public DownloadStopException() {
        super(1075, "download stopped");
    }
}
