/*
 * Null-tolerant string helpers that cut a string at indices into arrays of parts and put the parts
 * back together. splitAt is the basic two-way cut. splitAtPoint, splitAtTwoPoints and
 * splitAtIndices apply it repeatedly, shifting later indices onto the remainder, and prepend and
 * concat join the results. getOrEmpty reads parts without bounds errors, and repeatChar and join
 * rebuild strings from parts. No state is kept.
 */
package text.mask;

public class StringHelper
{
    /**
     * concat returns the one-element array itself when array is empty.
     */
    public static String[] append(final String[] array, final String s) {
        return concat(array, new String[] { s });
    }

    /**
     * Returns the index of the n-th occurrence of {@code c}, counted from the end of the string, or -1.
     */
    public static int lastIndexOfNth(final String s, final char c, int n) {
        int i;
        // n goes down only on matches, so an n of 1 or less stops at the last occurrence; for
        // example, "a-b-c-d" with '-' and n=2 returns 3. If there are too few matches the loop
        // runs past index 0 and i ends as -1.
        for (i = s.length() - 1; i >= 0; --i) {
            if (s.charAt(i) == c && --n <= 0) {
                break;
            }
        }
        return i;
    }

    /**
     * Replaces every character found in {@code from} by the character at the same position in {@code to},
     * or by the last character of {@code to} when {@code to} is shorter.
     */
    public static String translate(final String s, final String from, final String to) {
        // Null or empty s, or an empty from or to, returns s as given. A character listed more
        // than once in from maps by its last position, because lastIndexOf is used.
        if (s != null && s.length() > 0 && from.length() > 0 && to.length() > 0) {
            final char[] chars = s.toCharArray();
            final char[] value = new char[s.length()];
            final char char1 = to.charAt(to.length() - 1);
            for (int i = 0; i < chars.length; ++i) {
                final char c = chars[i];
                final int lastIndex = from.lastIndexOf(c);
                if (lastIndex < 0) {
                    value[i] = c;
                }
                else {
                    value[i] = ((lastIndex >= to.length()) ? char1 : to.charAt(lastIndex));
                }
            }
            return new String(value);
        }
        return s;
    }

    /**
     * A null array or an index outside it yields an empty string. This lets callers read parts 0
     * to 3 without checking how many parts a split produced.
     */
    public static String getOrEmpty(final String[] array, final int n) {
        if (array != null && array.length > 0 && n >= 0 && n < array.length) {
            return array[n];
        }
        return "";
    }

    /**
     * The first pass counts separators to size the array at separators plus one, and the second
     * pass fills it. Adjacent, leading or trailing separators therefore give empty parts, so
     * "a::b" gives ["a", "", "b"]. Null yields an empty array and an empty string yields one part.
     */
    public static String[] split(final String s, final char c) {
        if (s == null) {
            return new String[0];
        }
        if (s.length() <= 0) {
            return new String[] { s };
        }
        int i = 1;
        for (int j = 0; j < s.length(); ++j) {
            if (s.charAt(j) == c) {
                ++i;
            }
        }
        if (i <= 1) {
            return new String[] { s };
        }
        final String[] array = new String[i];
        final StringBuilder sb = new StringBuilder(s.length());
        int index = 0;
        for (int k = 0; k < s.length() && index < i; ++k) {
            final char char1 = s.charAt(k);
            if (char1 == c) {
                array[index] = sb.toString();
                sb.setLength(0);
                ++index;
            }
            else {
                sb.append(char1);
            }
        }
        // The text after the last separator is never stored inside the loop, so it is written
        // here.
        array[index] = sb.toString();
        return array;
    }

    /**
     * Produces four parts cut at n, n2 and n3, all measured on s. n2 and n3 are shifted back by n
     * because the second split works on the remainder after n.
     */
    public static String[] splitAtTwoPoints(final String s, final int n, final int n2, final int n3) {
        final String[] splitAt = splitAt(s, n);
        return prepend(getOrEmpty(splitAt, 0), splitAtPoint(getOrEmpty(splitAt, 1), n2 - n, n3 - n));
    }

    /**
     * Produces three parts: [0, n), [n, n2) and [n2, end). A cut outside its remainder leaves that
     * remainder whole, followed by an empty part.
     */
    public static String[] splitAtPoint(final String s, final int n, final int n2) {
        final String[] splitAt = splitAt(s, n);
        return prepend(getOrEmpty(splitAt, 0), splitAt(getOrEmpty(splitAt, 1), n2 - n));
    }

    /**
     * Recursively takes off the part before the first index and shifts the remaining indices onto
     * what is left, so "abcdef" with 2 and 4 gives ["ab", "cd", "ef"]. Strings of one character or
     * less, or no indices, come back as a single part, and null becomes one empty part.
     */
    public static String[] splitAtIndices(final String s, final int... array) {
        if (s == null) {
            return new String[] { "" };
        }
        if (s.length() > 1 && array.length > 0) {
            if (array.length <= 1) {
                return splitAt(s, array[0]);
            }
            final int n = array[0];
            final int[] array2 = new int[array.length - 1];
            for (int i = 0; i < array2.length; ++i) {
                array2[i] = array[i + 1] - n;
            }
            final String[] splitAt = splitAt(s, n);
            return prepend(getOrEmpty(splitAt, 0), splitAtIndices(getOrEmpty(splitAt, 1), array2));
        }
        return new String[] { s };
    }

    public static String[] prepend(final String s, final String[] array) {
        return concat(new String[] { s }, array);
    }

    /**
     * When one side is empty the other array itself is returned, not a copy; a new array is built
     * only when both sides are non-empty.
     */
    public static String[] concat(final String[] array, final String[] array2) {
        if (array.length <= 0) {
            if (array2.length <= 0) {
                return new String[0];
            }
            return array2;
        }
        if (array2.length <= 0) {
            return array;
        }
        final String[] array3 = new String[array.length + array2.length];
        System.arraycopy(array, 0, array3, 0, array.length);
        System.arraycopy(array2, 0, array3, array.length, array2.length);
        return array3;
    }

    /**
     * Builds a string of the same length made entirely of c. Null or empty input yields an empty
     * string.
     */
    public static String repeatChar(final String s, final char c) {
        if (s != null && s.length() > 0) {
            final int length = s.length();
            final char[] value = new char[length];
            for (int i = 0; i < length; ++i) {
                value[i] = c;
            }
            return new String(value);
        }
        return "";
    }

    /**
     * The first element starts the result with no separator before it. Later null elements are
     * skipped along with their separator.
     */
    public static String join(final String s, final String... array) {
        if (array != null && array.length > 0) {
            final StringBuilder sb = new StringBuilder(array[0]);
            for (int i = 1; i < array.length; ++i) {
                if (array[i] != null) {
                    sb.append(s);
                    sb.append(array[i]);
                }
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Always returns two parts. An index from 0 up to the length inclusive cuts there, any other
     * index yields the whole string and an empty part, and null yields two empty parts.
     */
    public static String[] splitAt(final String s, final int index) {
        if (s == null) {
            return new String[] { "", "" };
        }
        if (index >= 0 && index <= s.length()) {
            return new String[] { s.substring(0, index), s.substring(index) };
        }
        return new String[] { s, "" };
    }
}
