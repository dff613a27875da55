package app.net.queue;

/**
 * Timeout of one attempt and how many times a timed-out request is tried again.
 */
public class RetryPolicy {
    private int timeoutMs = 10000;
    private int maxRetry = 1;

    public RetryPolicy setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    public RetryPolicy setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
        return this;
    }

    public int getTimeout() {
        return timeoutMs;
    }

    public int getMaxRetry() {
        return maxRetry;
    }
}
