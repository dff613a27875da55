package com.ss.android.socialbase.downloader.segment;

import com.ss.android.socialbase.downloader.exception.BaseException;

/** A segment download ended with part of the file not read. */
public class SegmentException extends BaseException {
    public SegmentException(int errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }
}
