package sdk.download.core.engine.common.throttle;

/** Timing of a speed-limited read: the window the limit applies to, split into buckets. */
public class SpeedLimitConfig {
    public static volatile long windowMillis = 1000;
    public static volatile long bucketMillis = 100;
}
