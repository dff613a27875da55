/*
 * Lends Segment buffers out through clearAll, which may block, and takes them back through
 * enqueue.
 */
package com.ss.android.socialbase.downloader.segment;

import androidx.annotation.NonNull;

public interface ISegmentPool {
    void enqueue(@NonNull Segment segment);

    @NonNull
    Segment clearAll() throws ClosedQueueException, InterruptedException;
}
