package com.ss.android.socialbase.downloader.segment;

import com.ss.android.socialbase.downloader.exception.BaseException;

/** Hands out filled segments in the order they were written; blocks while none is ready. */
public interface SegmentSource {
    Segment take() throws BaseException, InterruptedException;
}
