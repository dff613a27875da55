/*
 * Creates threads named prefix-1, prefix-2 and so on from a per-factory counter. Unless
 * preserveSettings is set, each thread is made non-daemon with normal priority instead of
 * inheriting those settings from the creating thread.
 */
package downloader.watchdog;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger threadCount = new AtomicInteger();
    private final String prefix;
    private final boolean preserveSettings;

    public NamedThreadFactory(String prefix) {
        this(prefix, false);
    }

    public NamedThreadFactory(String prefix, boolean preserveSettings) {
        this.prefix = prefix;
        this.preserveSettings = preserveSettings;
    }

    @Override
    public Thread newThread(Runnable r) {
        // The counter is atomic, so concurrent calls get distinct numbers.
        int i = threadCount.incrementAndGet(); // starts from 1
        String name = prefix + '-' + i;
        Thread t = new Thread(r, name);
        if (!preserveSettings) {
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
        }
        return t;
    }
}
