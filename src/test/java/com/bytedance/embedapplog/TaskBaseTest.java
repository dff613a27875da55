/*
 * Checks how TaskBase.getNextDelay schedules a task, using a subclass whose runs return scripted
 * results. Failed runs step through getIntervals and keep the last wait once the list is used up,
 * giving 100, 200, 200. A task whose getInterval time is still ahead is not run and returns the
 * time left. A successful run of a task that does not repeat stops it and returns Long.MAX_VALUE.
 */
package com.bytedance.embedapplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskBaseTest {

    /** Due at dueAt; each run gives the next of results. */
    private static class Task extends TaskBase {
        /**
         * Read as a wall-clock time in milliseconds; 0 is always past, so the task is due.
         */
        long dueAt;
        boolean repeat = true;
        boolean[] results;
        int runs;

        Task(boolean... results) {
            super(null);
            this.results = results;
        }

        long getInterval() {
            return dueAt;
        }

        long[] getIntervals() {
            return new long[]{100, 200};
        }

        boolean run() {
            // Each run uses the next scripted result, so a task runs at most results.length times.
            return results[runs++];
        }

        boolean isRepeat() {
            return repeat;
        }

        String getTag() {
            return "t";
        }
    }

    @Test
    public void failuresStepThroughTheWaitsAndASuccessWaitsUntilDue() {
        Task task = new Task(false, false, false, true);
        assertEquals(100, task.getNextDelay());
        assertEquals(200, task.getNextDelay());
        assertEquals(200, task.getNextDelay());
        // After three failures the task is next due five seconds from now.
        task.dueAt = System.currentTimeMillis() + 5000;
        // Not due: it does not run.
        assertEquals(5000, task.getNextDelay(), 50);
        // The count is still 3, confirming the task did not run.
        assertEquals(3, task.runs);
        task.dueAt = 0;
        // Due time 0 is past, so the fourth result, a success, is run.
        task.getNextDelay();
        assertEquals(4, task.runs);

        Task once = new Task(true);
        once.repeat = false;
        assertEquals(Long.MAX_VALUE, once.getNextDelay());
        assertTrue(once.isStopped());
    }
}
