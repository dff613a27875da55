/*
 * Interface with one query that reports a boolean enabled state.
 */
package downloader.aidl.depend;

public interface ReadyChecker {
    boolean isEnabled();
}
