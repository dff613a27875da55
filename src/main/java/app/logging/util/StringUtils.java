/*
 * Null-tolerant String helpers: a literal replace-all that falls back to the input, and substring
 * methods that return an empty string rather than throwing on null or out-of-range indices.
 */
package app.logging.util;

import android.util.Log;

/**
 * prevent substring operate exception
 */
public class StringUtils {

    private static final String TAG = StringUtils.class.getSimpleName();
    private static final String EMPTY = "";

    /**
     * Any null argument returns str unchanged, so a null str gives null. The target is matched
     * literally, not as a regex, and an empty target inserts the replacement around every
     * character: "ab" with "" and "-" gives "-a-b-".
     */
    public static String replaceSafely(String str, CharSequence target, CharSequence replacement){
        if (str == null || target == null || replacement == null)
            return str;
        try {
            return str.replace(target, replacement);
        } catch (Exception e) {
            Log.e(TAG, "replace: " + e.getMessage());
            return str;
        }
    }

    /**
     * substring from begin to str end
     */
    public static String substringFrom(String str, int begin){
        if (str == null || str.length() < begin || begin < 0)
            return EMPTY;
        try {
            return str.substring(begin);
        } catch (Exception e) {
            Log.e(TAG, "substring exception: " + e.getMessage());
        }
        return EMPTY;
    }

    /**
     * substring from start to end
     */
    public static String substringBetween(String str, int start, int end){
        // Accepts only 0 <= start <= end <= length; anything else returns EMPTY.
        if (str == null || start < 0 || end > str.length() || end < start)
            return EMPTY;
        try {
            return str.substring(start, end);
        } catch (Exception e) {
            Log.e(TAG, "substring: " + e.getMessage());
        }
        return EMPTY;
    }
}
