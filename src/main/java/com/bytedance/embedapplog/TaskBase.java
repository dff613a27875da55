package com.bytedance.embedapplog;

import android.content.Context;

import org.json.JSONException;

/**
 * A job on the net thread. getInterval gives the time it is next due; getNextDelay runs it once
 * due and gives the wait until the next call: after a success until it is due again, after a
 * failure the next step of getIntervals (the last step repeats). A task that does not repeat
 * stops after its first success.
 */
abstract class TaskBase {
    final Context context;
    private int failCount;
    private volatile boolean stopped;

    TaskBase(Context context) {
        this.context = context;
    }

    /** The absolute time, in ms, at which the task is next due. */
    abstract long getInterval();

    /** The waits after one, two, three… failures in a row. */
    abstract long[] getIntervals();

    abstract boolean run() throws JSONException;

    abstract boolean isRepeat();

    abstract String getTag();

    final long getNextDelay() {
        long now = System.currentTimeMillis();
        long due = getInterval();
        if (due > now) {
            return due - now;
        }
        boolean success = false;
        try {
            success = run();
        } catch (JSONException e) {
            TeaLog.printError(e);
        }
        if (success) {
            failCount = 0;
            if (!isRepeat()) {
                stop();
                return Long.MAX_VALUE;
            }
            return getInterval() - System.currentTimeMillis();
        }
        long[] intervals = getIntervals();
        return intervals[Math.min(failCount++, intervals.length - 1)];
    }

    final boolean isStopped() {
        return stopped;
    }

    final void stop() {
        stopped = true;
    }
}
