/*
 * Wraps android.util.Log with debug, info, warn and error overloads that can hide parts of the
 * logged text. A single message goes through formatMessage and is masked only when doMask is true.
 * With two messages, concatMessages keeps the first as given and always masks the second. A
 * throwable is replaced by wrapThrowable with a chain of StackTraceWrapper copies that keep the
 * original class names and stack frames but carry masked messages. Two-message overloads log only
 * if at least one message is non-empty.
 */
package app.logging.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.regex.Pattern;

public class LogHelper {

    /**
     * Period for both masking schemes: every second matching character in maskString, and indexes
     * 0, 2, 4 and so on in maskAlternating.
     */
    private static final int MASK_INTERVAL = 2;

    private static final char MASK_CHAR = '*';
    /**
     * Matched against one character at a time, so it succeeds exactly when that character is an
     * ASCII digit, an ASCII letter or a CJK ideograph from U+4E00 to U+9FA5; all other characters
     * stay visible.
     */
    private static final Pattern CHAR_PATTERN = Pattern.compile("[0-9]*[a-zA-Z]*[\u4e00-\u9fa5]*");

    public static void debug(String tag, String message, Throwable e) {
        if (TextUtils.isEmpty(message) && e == null) {
            return;
        }
        // A null or empty message becomes an empty string, so a throwable-only call logs empty
        // text followed by the masked trace.
        Log.d(tag, formatMessage(message, false), wrapThrowable(e));
    }

    // Replaces every second letter, digit or CJK character with the mask character
    private static String maskString(String text) {
        if(TextUtils.isEmpty(text)) {
            return text;
        }

        int length = text.length();
        // A one-character text is always masked, even punctuation that the loop below would keep.
        if(1 == length) return String.valueOf(MASK_CHAR);
 
        StringBuilder builder = new StringBuilder(length);
        char current;
        // index counts only matching characters, starting at 1, so the 2nd, 4th and so on are
        // masked: "ab-12" keeps a(1), masks b(2), passes "-" through, keeps 1(3), masks 2(4),
        // giving "a*-1*".
        int index = 1;
        for(int i=0; i<length; i++) {
            current = text.charAt(i);
            if(CHAR_PATTERN.matcher(String.valueOf(current)).matches()) {
                if(index % MASK_INTERVAL == 0) {
                    current = MASK_CHAR;
                }
                index++;
            }
            builder.append(current);
        }
        return builder.toString();
    }
 
    private static String concatMessages(String message1, String message2) {
        // Empty parts are skipped and no separator is inserted, so "id=" and "12345" give
        // "id=1*3*5".
        StringBuilder builder  = new StringBuilder(512);
        if(!TextUtils.isEmpty(message1)) {
            builder.append(message1);
        }
        if(!TextUtils.isEmpty(message2)) {
            builder.append(maskString(message2));
        }
        return builder.toString();
    }

    private static String formatMessage(String message, boolean doMask) {
        StringBuilder builder  = new StringBuilder(512);
        if(!TextUtils.isEmpty(message)) {
            if(doMask) {
                builder.append(maskString(message));
            } else {
                builder.append(message);
            }
        }
        return builder.toString();
    }
 
    // Copies the throwable and its cause chain with masked messages
    private static Throwable wrapThrowable(Throwable e) {
        if(e == null) {
            return null;
        }

        // The wrapper captured its own stack at construction; overwriting it with the source's
        // frames makes the log point to where the original was thrown.
        StackTraceWrapper wrapper = new StackTraceWrapper(e);
        wrapper.setStackTrace(e.getStackTrace());
        wrapper.setMessage(maskAlternating(e.getMessage()));
        Throwable cause = e.getCause();
        StackTraceWrapper lastWrapper = wrapper;
        StackTraceWrapper temp;
        // Builds a parallel chain of wrappers linked through the wrapper's own cause field.
        while(cause != null) {
            temp = new StackTraceWrapper(cause);
            temp.setStackTrace(cause.getStackTrace());
            temp.setMessage(maskAlternating(cause.getMessage()));

            lastWrapper.setCause(temp);
            lastWrapper = temp;

            cause = cause.getCause();
        }
        return wrapper;
    }

    private static String maskAlternating(String origin) {
        if(TextUtils.isEmpty(origin)) {
            return origin;
        }
        char[] chars = origin.toCharArray();
        // Masks by position, not by character type: "Error" becomes "*r*o*" because indexes 0, 2
        // and 4 are replaced.
        for (int i = 0; i < chars.length; i++) {
            if(i % MASK_INTERVAL == 0) {
                chars[i] = MASK_CHAR;
            }
        }
        return new String(chars);
    }
 
    /**
     * Throwable subclass overriding getMessage, getCause and toString, so standard stack-trace
     * printing shows the masked message, the wrapper chain and the source's class name.
     */
    private static class StackTraceWrapper extends Throwable {

        private static final long serialVersionUID = 7129050843360571879L;

        /**
         * Read only for its class name in toString.
         */
        private Throwable source;
        private Throwable cause;

        private String message;
 
        public void setCause(Throwable cause) {
            this.cause = cause;
        }

        public StackTraceWrapper(Throwable source) {
            this.source = source;
        }

        @Override
        public Throwable getCause() {
            // The field starts null, so the last wrapper reports no cause; a self-reference is
            // reported as none too.
            return this.cause == this ? null : this.cause;
        }

        @Override
        public String getMessage() {
            return this.message;
        }
 
        public void setMessage(String message) {
            this.message = message;
        }
 
        @Override
        public String toString() {
            // An IOException source with masked message "*r*o*" prints "java.io.IOException:
            // *r*o*"; a message already starting with that prefix is used unchanged, and a null
            // message gives just the class name.
            String className = "";
            String error = "";
            if (source != null) {
                className = source.getClass().getName();
                String message = getMessage();
                if (message != null) {
                    if (message.startsWith(className + ": ")) {
                        error = message;
                    } else {
                        error = className + ": " + message;
                    }
                } else {
                    error = className;
                }
            }
            return error;
        }
    }
 
	public static void debug(String tag, String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Log.d(tag, formatMessage(message, false));
    }
 
    public static void debug(String tag, String message1, String message2, Throwable e) {
        if (TextUtils.isEmpty(message1) && TextUtils.isEmpty(message2)) {
            return;
        }
        // When e is null, wrapThrowable returns null and only the text is logged.
        Log.d(tag, concatMessages(message1, message2), wrapThrowable(e));
    }

    public static void debug(String tag, String message1, String message2) {
        if (TextUtils.isEmpty(message1) && TextUtils.isEmpty(message2)) {
            return;
        }
        Log.d(tag, concatMessages(message1, message2));
    }

    /**
     * Unlike the other one-message overloads taking a throwable, this one logs nothing when the
     * message is empty, even if e is non-null.
     */
    public static void debug(String tag, String message, Throwable e, boolean doMask) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Log.d(tag, formatMessage(message, doMask), wrapThrowable(e));
    }

    public static void debug(String tag, String message, boolean doMask) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Log.d(tag, formatMessage(message, doMask));
    }

    public static void error(String tag, String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Log.e(tag, formatMessage(message, false));
    }

    public static void error(String tag, String message1, String message2, Throwable e) {
        if (TextUtils.isEmpty(message1) && TextUtils.isEmpty(message2)) {
            return;
        }
        Log.e(tag, concatMessages(message1, message2), wrapThrowable(e));
    }

    public static void error(String tag, String message1, String message2) {
        if (TextUtils.isEmpty(message1) && TextUtils.isEmpty(message2)) {
            return;
        }
        Log.e(tag, concatMessages(message1, message2));
    }

    public static void error(String tag, String message, Throwable e) {
        if (TextUtils.isEmpty(message) && e == null) {
            return;
        }
        Log.e(tag, formatMessage(message, false), wrapThrowable(e));
    }

    public static void error(String tag, String message, Throwable e, boolean doMask) {
        if (TextUtils.isEmpty(message) && e == null) {
            return;
        }
        Log.e(tag, formatMessage(message, doMask), wrapThrowable(e));
    }

    public static void error(String tag, String message, boolean doMask) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Log.e(tag, formatMessage(message, doMask));
    }

    public static void info(String tag, String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Log.i(tag, formatMessage(message, false));
    }

    public static void info(String tag, String message1, String message2) {
        if (TextUtils.isEmpty(message1) && TextUtils.isEmpty(message2)) {
            return;
        }
        Log.i(tag, concatMessages(message1, message2));
    }

    public static void info(String tag, String message, Throwable e) {
        if (TextUtils.isEmpty(message) && e == null) {
            return;
        }
        Log.i(tag, formatMessage(message, false), wrapThrowable(e));
    }

    public static void info(String tag, String message1, String message2, Throwable e) {
        if (TextUtils.isEmpty(message1) && TextUtils.isEmpty(message2)) {
            return;
        }
        Log.i(tag, concatMessages(message1, message2), wrapThrowable(e));
    }

    public static void info(String tag, String message, Throwable e, boolean doMask) {
        if (TextUtils.isEmpty(message) && e == null) {
            return;
        }
        Log.i(tag, formatMessage(message, doMask), wrapThrowable(e));
    }

    public static void info(String tag, String message, boolean doMask) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Log.i(tag, formatMessage(message, doMask));
    }

    public static void warn(String tag, String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Log.w(tag, formatMessage(message, false));
    }

    public static void warn(String tag, String message1, String message2, Throwable e) {
        if (TextUtils.isEmpty(message1) && TextUtils.isEmpty(message2)) {
            return;
        }
        Log.w(tag, concatMessages(message1, message2), wrapThrowable(e));
    }

    public static void warn(String tag, String message1, String message2) {
        if (TextUtils.isEmpty(message1) && TextUtils.isEmpty(message2)) {
            return;
        }
        Log.w(tag, concatMessages(message1, message2));
    }

    public static void warn(String tag, String message, Throwable e) {
        if (TextUtils.isEmpty(message) && e == null) {
            return;
        }
        Log.w(tag, formatMessage(message, false), wrapThrowable(e));
    }

    public static void warn(String tag, String message, boolean doMask) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Log.w(tag, formatMessage(message, doMask));
    }

    public static void warn(String tag, String message, Throwable e, boolean doMask) {
        if (TextUtils.isEmpty(message) && e == null) {
            return;
        }
        Log.w(tag, formatMessage(message, doMask), wrapThrowable(e));
    }
}
