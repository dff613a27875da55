/*
 * Estimates download speed from a newest-first linked list of (time, cumulative bytes) samples.
 * addSample pushes a new head or refreshes the current one, and getSpeed measures from the sample
 * nearest a start time to now. At most 10 nodes are allocated while the list holds two or more;
 * after that the oldest node is unlinked and reused. Both public methods lock on the instance.
 */
package downloader.ipc;

public class SpeedCalculator {

    private int allocatedCount;

    private int maxAllocated = 10;

    private Sample head;

    private Sample recycled;


    private static class Sample {

        Sample newer;

        Sample older;

        long timeMillis;
        long bytes;

        private Sample() {
        }
    }


    /**
     * When the cap is reached and nothing is queued for reuse, the oldest sample is cut from the
     * tail and becomes the reused node, so history shrinks from its old end.
     */
    private Sample obtainNode() {
        Sample reused = null;
        if (allocatedCount >= maxAllocated && recycled == null && head != null && head.older != null) {
            Sample oldest = head;
            while (oldest.older != null) {
                oldest = oldest.older;
            }
            oldest.newer.older = null;
            oldest.newer = null;
            recycled = oldest;
        }
        if (allocatedCount >= maxAllocated && recycled != null) {
            reused = recycled;
            Sample next = reused.newer;
            reused.newer = null;
            recycled = next;
            if (next != null) {
                next.older = null;
            }
        }

        if (reused != null) {
            return reused;
        }
        Sample sample = new Sample();
        allocatedCount++;
        return sample;
    }

    private Sample findNearestNode(long startTime) {
        Sample node = null;
        Sample cur = head;
        while (cur != null && cur.timeMillis > startTime) {
            Sample older = cur.older;
            node = cur;
            cur = older;
        }
        // The walk stops with node as the oldest sample newer than startTime and cur as the newest
        // at or before it, and the closer of the two wins, with ties going to node. For samples at
        // 1000, 2000 and 3000 with startTime 1800, cur is 1000 and node is 2000; since 800 >= 200,
        // 2000 is returned.
        return (cur == null || node == null || (cur != node && startTime - cur.timeMillis >= node.timeMillis - startTime)) ? node : cur;
    }


    public boolean addSample(long bytes, long timeMillis) {
        Sample sample;
        synchronized (this) {
            if (this.head != null) {
                // Samples must not go backwards in bytes or time; such a sample is rejected and
                // false is returned.
                if (bytes < this.head.bytes || timeMillis < this.head.timeMillis) {
                    return false;
                }
                // While the new time is under 1000 ms after the second-newest sample, the head is
                // overwritten in place, so consecutive kept samples sit at least about a second
                // apart.
                if (this.head.older != null && timeMillis - this.head.older.timeMillis < 1000) {
                    this.head.bytes = bytes;
                    this.head.timeMillis = timeMillis;
                    return true;
                }
            }
            sample = obtainNode();
            sample.bytes = bytes;
            sample.timeMillis = timeMillis;
            if (this.head != null) {
                sample.older = this.head;
                this.head.newer = sample;
            }
            this.head = sample;
            return true;
        }
    }

    public long getSpeed(long startTime, long nowMillis) {
        long speed;
        synchronized (this) {
            if (this.head == null) {
                return -1L;
            }
            Sample nearest = findNearestNode(startTime);
            if (nearest == null) {
                return -1L;
            }
            long bytes = this.head.bytes - nearest.bytes;
            long timeMillis = nowMillis - nearest.timeMillis;
            if (bytes >= 0 && timeMillis > 0) {
                // The result is integer bytes per millisecond: a head at 5000 bytes, a nearest
                // sample at 1000 bytes and 2000 ms, and nowMillis 4000 give 4000 / 2000 = 2.
                speed = bytes / timeMillis;
            } else {
                speed = -1;
            }
            return speed;
        }
    }
}
