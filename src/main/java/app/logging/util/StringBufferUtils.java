/*
 * Substring helpers for a StringBuffer that return an empty string instead of throwing when the
 * buffer is null or the indices are out of range.
 */
package app.logging.util;

import android.util.Log;

/**
 * prevent substring operate exception
 */
public class StringBufferUtils {

    private static final String TAG = StringBufferUtils.class.getSimpleName();
    private static final String EMPTY = "";

    /**
     * substring from begin to str end
     */
    public static String substringFrom(StringBuffer stringBuffer, int begin){
        // A begin equal to the length passes this guard and yields an empty string.
        if (stringBuffer == null || stringBuffer.length() < begin || begin < 0)
            return EMPTY;
        try {
            return stringBuffer.substring(begin);
        } catch (Exception e) {
            Log.e(TAG, "substring exception: " + e.getMessage());
        }
        return EMPTY;
    }

    /**
     * substring from start to end
     */
    public static String substringBetween(StringBuffer stringBuffer, int start, int end){
        // Requires 0 <= start <= end <= length; a start past the length fails the end checks. For
        // "hello" with 1 and 3 the result is "el".
        if (stringBuffer == null || start < 0 || end > stringBuffer.length() || end < start)
            return EMPTY;
        try {
            return stringBuffer.substring(start, end);
        } catch (Exception e) {
            Log.e(TAG, "substring: " + e.getMessage());
        }
        return EMPTY;
    }
}
