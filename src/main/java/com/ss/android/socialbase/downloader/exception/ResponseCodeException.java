package com.ss.android.socialbase.downloader.exception;

/** The server answered with an HTTP status the download cannot use; keeps that status. */
public class ResponseCodeException extends BaseException {
    private final int responseCode;

    public ResponseCodeException(int errorCode, int responseCode, String errorMsg) {
        super(errorCode, errorMsg);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
