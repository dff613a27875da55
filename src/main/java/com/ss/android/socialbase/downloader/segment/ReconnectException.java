package com.ss.android.socialbase.downloader.segment;

import com.ss.android.socialbase.downloader.exception.BaseException;

/** A segment connection must be opened again. */
public class ReconnectException extends BaseException {
    public ReconnectException(int errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }
}
