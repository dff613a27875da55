package app.net.queue;

import android.util.Log;

/**
 * Reports errors that no listener receives.
 */
public final class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    private ErrorReporter() {
    }

    public static void report(Throwable t, String message) {
        Log.e(TAG, message, t);
    }
}
