package com.ss.android.socialbase.downloader.exception;

/** Writing to the file was stopped. */
public class StopWritingException extends BaseException {
    public StopWritingException() {
        super(1070, "stop writing");
    }
}
