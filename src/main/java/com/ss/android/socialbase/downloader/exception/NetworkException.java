package com.ss.android.socialbase.downloader.exception;

/** A failure caused by the network being unavailable; the task pauses instead of failing. */
public class NetworkException extends BaseException {
    public NetworkException(int errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }
}
