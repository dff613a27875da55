package app.logging.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class JsEscaper {

    private static final String TAG = JsEscaper.class.getSimpleName();
    /**
     * Characters that the one-argument encodeJs leaves unescaped in addition to letters and
     * digits.
     */
    private static final char[] SPECIAL_CHARS = new char[]{',', '.', '-'};

    // null for alphanumeric characters, which are never escaped
    private static final String[] ESCAPED_CHARS = new String[256];
    static {
        // Fills indices 0 to 254: ASCII letters and digits get null, and every other code gets its
        // lowercase hex text. escapeChar only tests whether an entry is null and builds the escape
        // text itself.
        for (char c = 0; c < 255; ++c) {
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                ESCAPED_CHARS[c] = null;
            } else {
                ESCAPED_CHARS[c] = hexString(c).intern();
            }
        }
    }

    public static String encodeJs(String source, char[] specialChars) {
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        try {
            return escapeString(specialChars, source);
        } catch (Exception e) {
            Log.e(TAG, "encode js: " + e.getMessage());
            return "";
        }
    }

    /**
     * Returns the decoded character for an escape at the scanner's position, or null when there is
     * none. Each null return first calls reset, and decodeJs then reads and appends one plain
     * character. A backslash followed by an unrecognised character yields that character, so \q
     * decodes to q.
     */
    private static Character readEscape(final StringScanner scanner) {
        scanner.mark();
        final Character ch = scanner.read();
        if (ch == null) {
            scanner.reset();
            return null;
        }
        if (ch != '\\') {
            scanner.reset();
            return null;
        }

        final Character next = scanner.read();
        if (next == null) {
            scanner.reset();
            return null;
        }

        if (next == 'b') {
            // backspace
            return (char) 8;
        }
        if (next == 't') {
            // tab
            return (char) 9;
        }
        if (next == 'n') {
            // new line
            return (char) 10;
        }
        if (next == 'v') {
            // vertical tab
            return (char) 11;
        }
        if (next == 'f') {
            // form feed
            return (char) 12;
        }
        if (next == 'r') {
            // carriage return
            return (char) 13;
        }

        if (next == '"') {
            return '"';
        }
        if (next == '\'') {
            return '\'';
        }
        if (next == '\\') {
            return '\\';
        }
        // Both x and u match in either case and need exactly two or four hex digits, so \x41 gives
        // 0x41 = 65, which is 'A'; with fewer digits the scanner is reset and null is returned.
        if ((Character.toLowerCase(next) == 'x')) {
            // two hex digits
            final StringBuilder hexBuf = new StringBuilder();
            for (int i = 0; i < 2; ++i) {
                final Character h = scanner.readHexDigit();
                if (h == null) {
                    scanner.reset();
                    return null;
                }
                hexBuf.append(h);
            }

            try {
                final int value = Integer.parseInt(hexBuf.toString(), 16);
                if (Character.isValidCodePoint(value)) {
                    return (char) value;
                }
            } catch (NumberFormatException e) {
                scanner.reset();
                return null;
            }
        } else if (Character.toLowerCase(next) == 'u') {
            // four hex digits
            final StringBuilder hexBuf = new StringBuilder();
            for (int i = 0; i < 4; ++i) {
                final Character h = scanner.readHexDigit();
                if (h == null) {
                    scanner.reset();
                    return null;
                }
                hexBuf.append(h);
            }

            try {
                final int value = Integer.parseInt(hexBuf.toString(), 16);
                if (Character.isValidCodePoint(value)) {
                    return (char) value;
                }
            } catch (NumberFormatException e) {
                scanner.reset();
                return null;
            }
        } else if (StringScanner.isOctalDigit(next)) {
            // one, two, or three octal digits
            final StringBuilder octalBuf = new StringBuilder();
            octalBuf.append(next);

            final Character octal2 = scanner.read();
            if (!StringScanner.isOctalDigit(octal2)) {
                scanner.setPushback(octal2);
                // one octal digit
            } else {
                octalBuf.append(octal2);

                final Character octal3 = scanner.read();
                if (!StringScanner.isOctalDigit(octal3)) {
                    // two octal digits
                    scanner.setPushback(octal3);
                } else {
                    // three octal digits
                    octalBuf.append(octal3);
                }
            }

            try {
                final int value = Integer.parseInt(octalBuf.toString(), 8);
                if (Character.isValidCodePoint(value)) {
                    return (char) value;
                }
            } catch (NumberFormatException e) {
                scanner.reset();
                return null;
            }
        }

        return next;
    }

    /**
     * Codes from 255 up are never alphanumeric, so they get a non-null hex string without a table
     * lookup.
     */
    private static String getEscape(final char c) {
        if (c < 255) {
            return ESCAPED_CHARS[c];
        }
        return hexString(c);
    }

    private static String escapeChar(char[] specialChars, Character c) {
        if (containsChar(c, specialChars)) {
            return c.toString();
        }
        final String escape = getEscape(c);
        if (escape == null) {
            return c.toString();
        }

        final String temp = Integer.toHexString(c);
        if (c < 256) {
            return "\\x" + "00".substring(temp.length()) + temp.toUpperCase(Locale.ENGLISH);
        }
        return "\\u" + "0000".substring(temp.length()) + temp.toUpperCase(Locale.ENGLISH);
    }

    private static String escapeString(char[] specialChars, String source) {
        final StringBuilder buf = new StringBuilder();
        for (int i = 0; i < source.length(); ++i) {
            buf.append(escapeChar(specialChars, source.charAt(i)));
        }
        return buf.toString();
    }

    private static String hexString(char c) {
        return Integer.toHexString(c);
    }

    private static boolean containsChar(char c, char[] chars) {
        for (char candidate : chars) {
            if (c == candidate) {
                return true;
            }
        }
        return false;
    }

    public static String decodeJs(String source) {
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        try {
            final StringBuilder buf = new StringBuilder();
            final StringScanner scanner = new StringScanner(source);
            // Each step consumes either a whole escape or exactly one plain character, so "a\x20b"
            // decodes to "a b".
            while (scanner.hasNext()) {
                final Character escape = readEscape(scanner);
                if (escape != null) {
                    buf.append(escape);
                    continue;
                }
                buf.append(scanner.read());
            }
            return buf.toString();
        } catch (Exception e) {
            Log.e(TAG, "decode js: " + e.getMessage());
            return "";
        }
    }

    public static String encodeJs(String source) {
        return encodeJs(source, SPECIAL_CHARS);
    }

}
