package app.net.queue;

import java.io.File;

/**
 * The folder of a queue's files, made when the queue starts. No request of the app asks for a
 * cached answer, so it keeps no entries.
 */
public class DiskCache {
    private final File root;

    public DiskCache(File root) {
        this.root = root;
    }

    void initialize() {
        if (!root.exists() && !root.mkdirs()) {
            ErrorReporter.report(null, "cannot create " + root);
        }
    }
}
