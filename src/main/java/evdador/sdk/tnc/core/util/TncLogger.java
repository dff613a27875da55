package evdador.sdk.tnc.core.util;

import android.util.Log;

/**
 * Debug logs of the TNC code, written only after setLevel(Level.DEBUG).
 */
public final class TncLogger {
    public enum Level { DEBUG, NONE }

    private static volatile Level level = Level.NONE;

    private TncLogger() {
    }

    public static void setLevel(Level value) {
        level = value;
    }

    public static void d(String tag, String message) {
        if (level == Level.DEBUG) {
            Log.d(tag, message);
        }
    }
}
