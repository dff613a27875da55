/*
 * Takes substrings of a StringBuilder without throwing: null, empty or out-of-range input returns
 * an empty string, and any exception from substring is logged under TAG and also yields an empty
 * string.
 */
package app.logging.util;

import android.text.TextUtils;
import android.util.Log;

public class SafeSubstring {
    private static final String TAG = "oo0o0Oo";

    private static final String EMPTY = "";

    public static String substringFrom(StringBuilder builder, int startPosition) {
        String result = EMPTY;
        // For "hello", start 5 returns "" through substring, while 6 or -1 return "" without
        // calling it.
        if(TextUtils.isEmpty(builder) || builder.length() < startPosition || startPosition < 0) {
            return result;
        }
        try {
            result = builder.substring(startPosition);
        } catch (Exception e) {
            Log.e(TAG, "substring exception: " + e.getMessage());
        }
        return result;
    }

    public static String substringRange(StringBuilder builder, int start, int end) {
        String result = EMPTY;
        // For "hello", (1, 3) gives "el", and start equal to end gives "".
        if(TextUtils.isEmpty(builder) || start < 0 || end > builder.length() || end < start) {
            return result;
        }
        try {
            result = builder.substring(start, end);
        } catch (Exception e) {
            Log.e(TAG, "substring: " + e.getMessage());
        }
        return result;
    }
}
