package com.ss.android.socialbase.downloader.exception;

/** A failure of the download engine itself rather than of the transfer. */
public class DownloadException extends BaseException {
    public DownloadException(int errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }
}
