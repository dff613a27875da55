/*
 * Forwards each log call to android.util.Log at the matching level, after prefixing the caller's
 * tag with a fixed marker so all component output shares one tag prefix; logDisabled drops its
 * message.
 */
package app.security.crypto;

import android.util.Log;

/**
 * Centralized security logging.
 * Every tag is prefixed with the component marker.
 */
public class SecurityLog {

    private static final String TAG_PREFIX = "SecurityComp10105302: ";

    private static String prefixTag(String tag) {
        return TAG_PREFIX + tag;
    }

    public static void logError(String tag, String message, Throwable t) {
        Log.e(prefixTag(tag), message, t);
    }

    public static void logVerbose(String tag, String message) {
        Log.v(prefixTag(tag), message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(prefixTag(tag), message);
    }

    public static void logErrorMessage(String tag, String message) {
        Log.e(prefixTag(tag), message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(prefixTag(tag), message);
    }

    /**
     * Calls routed here, such as the one in generateRandomBytesStrong, produce no output.
     */
    public static void logDisabled(String tag, String message) {
        // Intentionally a no-op.
    }
}
