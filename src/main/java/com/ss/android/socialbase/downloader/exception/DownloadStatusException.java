package com.ss.android.socialbase.downloader.exception;

/** The task left the downloading status while data was read. */
public class DownloadStatusException extends BaseException {
    public DownloadStatusException() {
        super(1074, "download status changed");
    }
}
