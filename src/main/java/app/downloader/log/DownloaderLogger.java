/*
 * Static logging facade that sends each non-null message to Android's Log and to an optional
 * listener. Every method prefixes the tag through formatTag. Output to Log is filtered by one
 * shared static level, while the listener gets every message that passes the null check, whatever
 * the level. setLogLevel changes the threshold for all callers at once.
 */
package app.downloader.log;

import android.text.TextUtils;
import android.util.Log;

public class DownloaderLogger {

    /** 日志等级 */
    private static int logLevel = Log.INFO;

    /**
     * While this is null, messages go only to Android's Log.
     */
    private static LogListener logListener;

    public static void warn(String tag, String message) {
        if (message == null) {
            return;
        }
        if (logLevel <= Log.WARN) {
            Log.w(formatTag(tag), message);
        }
        // The listener is called whether or not the level check above passed.
        if (logListener != null) {
            logListener.warn(formatTag(tag), message);
        }
    }

    public static void setLogLevel(int logLevel) {
        DownloaderLogger.logLevel = logLevel;
    }

    public static void debug(String msg) {
        // The default tag is passed through formatTag, so it becomes
        // "Downloader-DownloaderLogger".
        debug("DownloaderLogger", msg);
    }

    public static void verbose(String tag, String message) {
        if (message == null) {
            return;
        }
        if (logLevel <= Log.VERBOSE) {
            Log.v(formatTag(tag), message);
        }
        if (logListener != null) {
            logListener.verbose(formatTag(tag), message);
        }
    }

    public static void error(String tag, String message, Throwable t) {
        // Unlike the other methods, this one still logs when the message is null but a throwable
        // is given.
        if (message == null && t == null) {
            return;
        }
        if (logLevel <= Log.ERROR) {
            Log.e(formatTag(tag), message, t);
        }
        if (logListener != null) {
            logListener.error(formatTag(tag), message, t);
        }
    }

    /**
     * For example, "Net" becomes "Downloader-Net", while a null or empty tag becomes the bare
     * "DownloaderLogger".
     */
    public static String formatTag(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            return "Downloader-" + tag;
        } else {
            return "DownloaderLogger";
        }
    }

    /**
     * Returns true only when the threshold is DEBUG or VERBOSE, the same check debug() uses before
     * writing to Log.
     */
    public static boolean isDebugEnabled() {
        return logLevel <= Log.DEBUG;
    }

    public static void debug(String tag, String message) {
        if (message == null) {
            return;
        }
        if (logLevel <= Log.DEBUG) {
            Log.d(formatTag(tag), message);
        }
        if (logListener != null) {
            logListener.debug(formatTag(tag), message);
        }
    }


    public static void info(String tag, String message) {
        if (message == null) {
            return;
        }
        if (logLevel <= Log.INFO) {
            Log.i(formatTag(tag), message);
        }
        if (logListener != null) {
            logListener.info(formatTag(tag), message);
        }
    }


    public static void error(String tag, String message) {
        if (message == null) {
            return;
        }
        if (logLevel <= Log.ERROR) {
            Log.e(formatTag(tag), message);
        }
        if (logListener != null) {
            logListener.error(formatTag(tag), message);
        }
    }


    /**
     * Every method is an empty default, so a subclass overrides only the levels it needs. It
     * receives the already prefixed tag.
     */
    public static abstract class LogListener {
        public void verbose(String tag, String msg) {
        }

        public void debug(String tag, String msg) {
        }

        public void info(String tag, String msg) {
        }

        public void warn(String tag, String msg) {
        }

        public void error(String tag, String msg) {
        }

        public void error(String tag, String msg, Throwable throwable) {
        }
    }
}
