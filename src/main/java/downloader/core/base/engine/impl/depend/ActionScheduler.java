package downloader.core.base.engine.impl.depend;

/** Runs an action after a delay, then repeatedly at an interval. */
public interface ActionScheduler {
    boolean schedule(long delayMillis, long intervalMillis, Action action);
}
