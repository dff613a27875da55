/*
 * Moves fixed-size Segment buffers between a producer and a consumer through two singly linked
 * lists. The pool list, from poolHead to writeTail under poolLock, holds free buffers: clearAll
 * lends one out, allocating new ones until minSegments exist and then blocking, and enqueue
 * returns it. The filled list, from readTail to poolTail under readLock, gets buffers appended by
 * write, and take detaches the whole list at once and then serves it from readHead without
 * locking. close wakes every waiter so blocked calls end in ClosedQueueException.
 */
package com.ss.android.socialbase.downloader.segment;

import androidx.annotation.NonNull;

class SegmentQueue implements ISegmentPool, SegmentSource, SegmentHandler {

    private final int minSegments;

    private final int segmentSize;

    private final Object poolLock = new Object();

    private final Object readLock = new Object();

    /* 与 readLock 同步使用 */
    private Segment poolTail;

    /* 与 poolLock 同步使用 */
    private Segment poolHead;

    /* 仅在 take 中使用，未加锁 */
    private Segment readHead;

    /* 与readLock同步使用 */
    private Segment readTail;

    /* 与 poolLock 同步使用 */
    private Segment writeTail;

    /* 与 poolLock 同步使用 */
    private int allocatedCount = 0;

    private volatile boolean closed;

    SegmentQueue(int segmentNum, int segmentSize) {

        // Both limits have floors: SegmentQueue(10, 4096) yields up to 64 segments of 8192 bytes
        // each.
        if (segmentSize < 8 * 1024) segmentSize = 8 * 1024;
        if (segmentNum < 64) segmentNum = 64;

        this.minSegments = segmentNum;
        this.segmentSize = segmentSize;
    }

    @Override
    public void enqueue(@NonNull Segment seg) {
        synchronized (poolLock) {
            if (writeTail == null) {
                writeTail = poolHead = seg;
            } else {
                writeTail = writeTail.next = seg;
            }
            // One returned segment can satisfy one waiter, so notify is enough here.
            poolLock.notify();
        }
    }

    @Override
    public void write(@NonNull Segment seg) {
        synchronized (readLock) {
            if (poolTail == null) {
                poolTail = readTail = seg;
                // take waits only while the list is empty, so a wakeup is needed just on the
                // empty-to-non-empty step.
                readLock.notify();
            } else {
                poolTail = poolTail.next = seg;
            }
        }
    }

    public void close() {
        // The flag is set before notifying so each woken waiter sees it on its next check.
        closed = true;
        synchronized (poolLock) {
            poolLock.notifyAll();
        }
        synchronized (readLock) {
            readLock.notifyAll();
        }
    }

    @Override
    @NonNull
    public Segment take() throws ClosedQueueException, InterruptedException {

        /* 先消费上次取出的剩余链表 */
        Segment seg = readHead;
        if (seg != null) {
            readHead = seg.next;
            seg.next = null;
            return seg;
        }

        synchronized (readLock) {
            seg = readTail;
            while (seg == null) {
                // Only an empty list fails after close; segments already written are still
                // delivered first.
                if (closed) throw new ClosedQueueException("read");
                readLock.wait();
                seg = readTail;
            }

            readHead = seg.next;
            // Resetting both ends hands the whole chain to readHead, and the next write starts a
            // fresh list.
            readTail = poolTail = null;
            seg.next = null;
            return seg;
        }
    }

    @Override
    @NonNull
    public Segment clearAll() throws ClosedQueueException, InterruptedException {

        synchronized (poolLock) {

            // Unlike take, this fails at once after close even if free segments remain.
            if (closed) throw new ClosedQueueException("obtain");

            Segment seg = poolHead;
            if (seg == null) {
                if (allocatedCount < minSegments) {
                    ++allocatedCount;
                    return new Segment(segmentSize);
                }
                while (true) {
                    poolLock.wait();
                    if (closed) throw new ClosedQueueException("obtain");
                    if ((seg = poolHead) != null) break;
                }
            }

            poolHead = seg.next;
            // Clearing writeTail when the last free segment leaves makes the next enqueue restart
            // the list at poolHead.
            if (seg == writeTail) writeTail = null;
            seg.next = null;
            return seg;
        }
    }
}
