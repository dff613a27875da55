package com.ss.android.socialbase.downloader.exception;

/** The download is not allowed under the current restrictions. */
public class RestrictedDownloadException extends BaseException {
    public RestrictedDownloadException() {
        super(1072, "restricted download");
    }
}
