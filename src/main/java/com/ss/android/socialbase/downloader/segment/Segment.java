package com.ss.android.socialbase.downloader.segment;

/**
 * One buffer of read data: the bytes, how many of them are filled (-1 at the end of the stream),
 * the next buffer in a queue and the handler that writes it.
 */
public class Segment {
    public final byte[] buffer;
    public int size;
    public Segment next;
    public SegmentHandler handler;

    public Segment(int capacity) {
        this.buffer = new byte[capacity];
    }
}
