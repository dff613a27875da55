/*
 * Checks the masking log helper, reading what reaches the Android log through Robolectric's log
 * shadow, and the JavaScript escaper with its character scanner.
 */
package app.logging.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggingUtilTest {

    @Test
    public void masksEverySecondLetterOrDigitAndTheThrowableChain() {
        // With the mask flag true, every second letter or digit is starred and other characters
        // are kept: in "ab-cd" that is b and d.
        LogHelper.info("mask", "ab-cd", true);
        // Only the last argument is masked. The prefix "id:" stays whole, while the number keeps
        // its first digit 1 and stars 3, 1, 3, 5 and 7.
        LogHelper.error("mask", "id:", "13812345678");
        // The message stays plain, but the throwable and its cause have their messages masked from
        // the first character on: "Error" becomes "*r*o*" and "abc" becomes "*b*".
        LogHelper.warn("mask", "failed", new IOException("Error", new RuntimeException("abc")));
        // A one-letter message is starred whole.
        LogHelper.info("mask", "x", true);
        // This call leaves no entry under the tag, so six calls give five entries.
        LogHelper.debug("mask", "", new IOException("dropped"), true);
        LogHelper.info("mask", "plain", false);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("mask");
        assertEquals(5, logs.size());
        assertEquals("a*-c*", logs.get(0).msg);
        assertEquals("id:1*8*2*4*6*8", logs.get(1).msg);
        assertEquals("failed", logs.get(2).msg);
        assertEquals("java.io.IOException: *r*o*", logs.get(2).throwable.toString());
        assertEquals("*b*", logs.get(2).throwable.getCause().getMessage());
        assertEquals("*", logs.get(3).msg);
        assertEquals("plain", logs.get(4).msg);
    }

    @Test
    public void escapesForJavaScriptAndDecodesEveryEscapeForm() {
        assertEquals("a\\x20b,-\\x3C\\xE9\\u4F60", JsEscaper.encodeJs("a b,-<é你"));
        // Given an empty set of characters to keep, the comma is escaped too.
        assertEquals("a\\x2Cb", JsEscaper.encodeJs("a,b", new char[0]));
        assertEquals("a b,-<é你", JsEscaper.decodeJs(JsEscaper.encodeJs("a b,-<é你")));
        assertEquals("AAB\n\tq\nx\\", JsEscaper.decodeJs("\\x41\\101\\u0042\\n\\t\\q\\12x\\"));
        // An \x with no hex digits after it is left as written.
        assertEquals("\\xZ1", JsEscaper.decodeJs("\\xZ1"));
        assertEquals("", JsEscaper.encodeJs(null));

        StringScanner scanner = new StringScanner("a1z");
        scanner.mark();
        assertEquals(Character.valueOf('a'), scanner.read());
        assertEquals(Character.valueOf('1'), scanner.readHexDigit());
        // A failed hex read still consumes the character, so after 'z' the position is 3.
        assertNull(scanner.readHexDigit());
        assertEquals(3, scanner.getPosition());
        assertFalse(scanner.hasNext());
        // A pushed-back character is read before the input, and reading it does not move the
        // position.
        scanner.setPushback('q');
        assertTrue(scanner.isNext('q'));
        assertEquals(Character.valueOf('q'), scanner.read());
        assertEquals(3, scanner.getPosition());
        // reset goes back to where mark was called, the start.
        scanner.reset();
        assertEquals(Character.valueOf('a'), scanner.peek());
        assertTrue(StringScanner.isOctalDigit('7') && !StringScanner.isOctalDigit('8'));
    }
}
