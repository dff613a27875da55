package com.ss.android.socialbase.downloader.segment;

import com.ss.android.socialbase.downloader.exception.BaseException;

/** Thrown to a reader or writer waiting on a buffer queue that has been closed. */
public class ClosedQueueException extends BaseException {
    public ClosedQueueException(String where) {
        super(1068, "queue closed: " + where);
    }
}
