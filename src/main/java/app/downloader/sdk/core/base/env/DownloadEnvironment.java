package app.downloader.sdk.core.base.env;

/**
 * Process-wide switches of the segment writer, read at the start of each write loop. With
 * skipStateCheck set the writer no longer stops on the task's state or network restriction.
 * Nothing in this build sets it, so refresh has nothing to reload.
 */
public class DownloadEnvironment {
    public static volatile boolean skipStateCheck;

    public static void refresh() {
    }
}
