package com.ss.android.socialbase.downloader.exception;

/** The body length does not match what the server announced or what was expected. */
public class ContentLengthException extends BaseException {
    public ContentLengthException(int errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }
}
