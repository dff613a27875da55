/*
 * Decorates one SegmentHandler so that each write first rebinds the segment to a second handler,
 * then passes the segment to the wrapped one.
 */
package com.ss.android.socialbase.downloader.segment;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * 先把 segment 的处理器设为下一个，再交给当前处理器写入
 */
class ChainedSegmentHandler implements SegmentHandler {
    private final SegmentHandler delegate;
    private final SegmentHandler nextWriter;

    ChainedSegmentHandler(SegmentHandler segmentHandler, SegmentHandler nextHandler) {
        this.delegate = segmentHandler;
        this.nextWriter = nextHandler;
    }

    @Override
    public void write(@NonNull Segment segment) throws IOException {
        // The segment is rebound before delegating, so any later dispatch through segment.handler,
        // including one made inside delegate.write, reaches nextWriter.
        segment.handler = this.nextWriter;
        this.delegate.write(segment);
    }
}
