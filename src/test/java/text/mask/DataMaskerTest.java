/*
 * Pins the output of each DataMasker rule and of the StringHelper routines they use, on empty,
 * short and odd-shaped inputs as well as typical ones.
 */
package text.mask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataMaskerTest {

    @Test
    public void masksTheMiddleOfAMobileNumberAndTheTailOfAGroup() {
        assertEquals("138****5678", DataMasker.maskMobile("13812345678"));
        assertEquals("ab**", DataMasker.maskTail("abcd"));
        assertEquals("", DataMasker.maskTail(""));
    }

    @Test
    public void masksEachKindOfValueAsWritten() {
        assertEquals("*i", DataMasker.maskName("Li"));
        // A one-character name gives an empty string, not a star.
        assertEquals("", DataMasker.maskName("A"));
        // maskPhoneNumber keeps 4 digits at each end of 11 but 1 at each end of 5.
        assertEquals("1381***5678", DataMasker.maskPhoneNumber("13812345678"));
        assertEquals("1***5", DataMasker.maskPhoneNumber("12345"));
        assertEquals("12****78", DataMasker.maskMobile("12345678"));
        assertEquals("****@****.com", DataMasker.maskEmail("john@mail.com"));
        assertEquals("a**", DataMasker.maskEmail("abc"));
        assertEquals("file.***", DataMasker.maskSuffix("file.txt"));
        assertEquals("12345****", DataMasker.maskKeepLastFour("123456789"));
        assertEquals("12************", DataMasker.maskTailDigits("12345678901234"));
        assertEquals("a**", DataMasker.maskAllButFirst("abc"));
        assertEquals("********", DataMasker.maskAddress("10.0.0.1"));
        assertEquals("fe800******", DataMasker.maskAddress("fe80:0:0:0:1:2:3:4"));
        // translate(x, "", "") changes nothing, so these keep their tails.
        assertEquals("****", DataMasker.maskCardNumber("1234"));
        assertEquals("6222021234567890", DataMasker.maskCardNumber("6222021234567890"));
        assertEquals("a:b:c", DataMasker.maskAddress("a:b:c"));
        assertEquals("AB-CD-EF", DataMasker.maskSerial("AB-CD-EF"));
    }

    @Test
    public void splitsTranslatesAndJoinsStrings() {
        assertArrayEquals(new String[]{"a", "", "b"}, StringHelper.split("a::b", ':'));
        // splitAtIndices cuts before each index, so 1 and 3 give a|bc|def; splitAt past the end
        // gives the whole string and an empty tail.
        assertArrayEquals(new String[]{"a", "bc", "def"}, StringHelper.splitAtIndices("abcdef", 1, 3));
        assertArrayEquals(new String[]{"abc", ""}, StringHelper.splitAt("abc", 5));
        // b has no partner in X yet also becomes X, and an empty source set changes nothing.
        assertEquals("XXc", StringHelper.translate("abc", "ab", "X"));
        assertEquals("abc", StringHelper.translate("abc", "", "x"));
        // Counted from the end, the 2nd '-' in a-b-c is at index 1; no match gives -1.
        assertEquals(1, StringHelper.lastIndexOfNth("a-b-c", '-', 2));
        assertEquals(-1, StringHelper.lastIndexOfNth("abc", '-', 1));
        // Null parts are skipped, and an index out of range gives an empty string.
        assertEquals("a,b", StringHelper.join(",", "a", null, "b"));
        assertEquals("", StringHelper.getOrEmpty(new String[]{"a"}, 5));
    }
}
