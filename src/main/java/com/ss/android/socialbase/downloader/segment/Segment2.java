/*
 * Tracks one byte range of a download with inclusive offsets: a fixed start, an end that is -1
 * when unknown, an atomically advanced write position, and a read position. The read position can
 * also be pushed forward live by an owning SegmentReader. Setters silently ignore positions before
 * the start, and the read setter also ignores positions behind the write position. Only start,
 * current and end offsets are serialized to JSON.
 */
package com.ss.android.socialbase.downloader.segment;

import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class Segment2 {
    /**
     * This is the next write position, which addCurrentOffset advances atomically.
     */
    private final AtomicLong currentOffset = new AtomicLong();
    private long endOffset;
    /**
     * This counter and its helpers use no synchronization.
     */
    int holdCount = 0;
    private int index;
    volatile SegmentReader owner;
    private final long startOffset;
    private volatile long readOffset;


    public Segment2(long start, long end) {
        this.startOffset = start;
        this.currentOffset.set(start);
        this.readOffset = start;
        // An end below the start marks an open range. For example, Segment2(100, 50) stores -1 as
        // its end.
        if (end >= start) {
            this.endOffset = end;
        } else {
            this.endOffset = -1;
        }
    }


    public long getCurrentOffset() {
        return this.currentOffset.get();
    }

    public long getDownloadedBytes() {
        return this.currentOffset.get() - this.startOffset;
    }

    void setIndex(int i) {
        this.index = i;
    }

    public void setCurrentOffset(long offset) {
        if (offset >= this.startOffset) {
            this.currentOffset.set(offset);
        }
    }

    /**
     * Example: with start 0, end 99 and a read position of 40, this returns 60. It returns -1
     * while the end is unknown.
     */
    public long getRemainingBytes() {
        long end = this.endOffset;
        if (end >= this.startOffset) {
            return (end - getReadOffset()) + 1;
        }
        return -1;
    }

    void addCurrentOffset(long delta) {
        this.currentOffset.addAndGet(delta);
    }

    void setHoldCount(int i) {
        this.holdCount = i;
    }

    public long getStartOffset() {
        return this.startOffset;
    }

    /**
     * A value below the start is logged and rejected, except -1, which reopens the range.
     */
    void setEndOffset(long offset) {
        if (offset >= this.startOffset) {
            this.endOffset = offset;
        } else {
            Log.w("Segment", "setEndOffset: endOffset = " + offset + ", segment = " + this);
            if (offset == -1) {
                this.endOffset = offset;
            }
        }
    }

    /**
     * Values behind the current write offset are ignored.
     */
    public void setReadOffset(long offset) {
        if (offset >= this.currentOffset.get()) {
            this.readOffset = offset;
        }
    }

    /**
     * The result is the larger of the stored read offset and the owner's live read position.
     */
    public long getReadOffset() {
        SegmentReader segmentReader = this.owner;
        if (segmentReader != null) {
            long curSegmentReadOffset = segmentReader.getCurSegmentReadOffset();
            if (curSegmentReadOffset > this.readOffset) {
                return curSegmentReadOffset;
            }
        }
        return this.readOffset;
    }

    public long getEndOffset() {
        return this.endOffset;
    }

    void increaseHoldCount() {
        this.holdCount++;
    }

    public int getIndex() {
        return this.index;
    }

    void decreaseHoldCount() {
        this.holdCount--;
    }

    int getHoldCount() {
        return this.holdCount;
    }

    /**
     * The read offset, index, owner and hold count are not included.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("st", getStartOffset());
        jsonObject.put("cu", getCurrentOffset());
        jsonObject.put("en", getEndOffset());
        return jsonObject;
    }

    @Override
    public String toString() {
        return "Segment{" + "startOffset=" + this.startOffset + ",\t currentOffset=" + this.currentOffset + ",\t currentOffsetRead=" + getReadOffset() + ",\t endOffset=" + this.endOffset + '}';
    }


    /**
     * The read offset restarts at the copied write position, and the owner and hold count are not
     * copied.
     */
    public Segment2(Segment2 segment) {
        this.startOffset = segment.startOffset;
        this.currentOffset.set(segment.currentOffset.get());
        this.readOffset = this.currentOffset.get();
        this.endOffset = segment.endOffset;
        this.index = segment.index;
    }


    /**
     * The start is assigned first so that the setters' checks use it. The read offset begins at
     * the restored write position, and the index is not restored.
     */
    public Segment2(JSONObject jsonObject) {
        this.startOffset = jsonObject.optLong("st");
        this.setEndOffset(jsonObject.optLong("en"));
        this.setCurrentOffset(jsonObject.optLong("cu"));
        this.setReadOffset(this.getCurrentOffset());
    }
}
