package com.ss.android.socialbase.downloader.segment;

import java.io.IOException;

/** Takes a filled segment: writes it or hands it on. */
public interface SegmentHandler {
    void write(Segment segment) throws IOException;
}
