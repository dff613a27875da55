/*
 * Masks personal strings such as names, phone and card numbers, emails, addresses and serials by
 * replacing characters with '*' while leaving chosen prefixes or suffixes readable. Each method
 * picks cut points from the string's length or from where a separator sits, cuts the string into
 * parts with StringHelper, masks some parts with repeatChar and rebuilds the result with join.
 * Most fixed-count cases go through maskMiddle, and maskAddress also uses maskTail. No state is
 * shared between calls, and null or empty input always yields an empty string.
 */
package text.mask;

import android.text.TextUtils;
import android.util.Log;

public class DataMasker
{
    private static final String logTag;

    static {
        logTag = "";
    }

    /**
     * The masking depends on the number of colon-separated groups. With no colon, every character
     * is masked. With exactly eight groups, the first two stay as they are, the third loses its
     * last two characters to masking, and every later group is masked whole. Any other count
     * splits the string just after the first colon.
     */
    public static String maskAddress(final String s) {
        if (s != null && s.length() > 0) {
            final String[] sas = StringHelper.split(s, ':');
            if (sas.length <= 1) {
                return StringHelper.repeatChar(s, '*');
            }
            if (sas.length != 8) {
                final String[] splitAt = StringHelper.splitAt(s, s.indexOf(':') + 1);
                return StringHelper.join("", StringHelper.getOrEmpty(splitAt, 0),
                        StringHelper.translate(StringHelper.getOrEmpty(splitAt, 1), "", ""));
            }
            // Eight groups: mask the tail of the third group and every group after it
            sas[2] = maskTail(sas[2]);
            for (int i2 = 3; i2 < sas.length; ++i2) {
                sas[i2] = StringHelper.repeatChar(sas[i2], '*');
            }
            return StringHelper.join("", sas);
        }
        return "";
    }

    /**
     * A one-character name yields an empty string. Names under eight characters keep only their
     * last character, so "Alice" becomes "****e", and longer names keep their last four.
     */
    public static String maskName(final String s) {
        if (s != null && s.length() > 0) {
            if (s.length() <= 1) {
                return "";
            }
            if (s.length() < 8) {
                return maskMiddle(s, 0, 1);
            }
            return maskMiddle(s, 0, 4);
        }
        return "";
    }

    /**
     * Lengths 11 to 19 keep four characters at each end. Other lengths over two ask for six and
     * four, which for three to ten characters falls back in maskMiddle to keeping the first and
     * last character only, so "12345" gives "1***5".
     */
    public static String maskPhoneNumber(final String s) {
        if (s != null && s.length() > 0) {
            if (s.length() <= 2) {
                return StringHelper.repeatChar(s, '*');
            }
            if (s.length() >= 11 && s.length() < 20) {
                return maskMiddle(s, 4, 4);
            }
            return maskMiddle(s, 6, 4);
        }
        return "";
    }

    /**
     * Four characters or fewer are masked whole; longer strings are cut after the fourth
     * character.
     */
    public static String maskCardNumber(final String s) {
        if (s != null && s.length() > 0) {
            if (s.length() <= 4) {
                return StringHelper.repeatChar(s, '*');
            }
            final String[] splitAt = StringHelper.splitAt(s, 4);
            return StringHelper.join("", StringHelper.getOrEmpty(splitAt, 0),
                    StringHelper.translate(StringHelper.getOrEmpty(splitAt, 1), "", ""));
        }
        return "";
    }

    /**
     * Keeps the first {@code n} and the last {@code n2} characters and masks the rest with '*'.
     * If the string is too short, only its first and last characters are kept.
     */
    public static String maskMiddle(final String s, int n, int n2) {
        if (s != null && s.length() > 0) {
            if (n < 0) {
                n = 0;
            }
            if (n2 < 0) {
                n2 = 0;
            }
            int length;
            // When n + n2 is at least one, a one-character string has an empty middle and comes
            // back unchanged. Example: "abc" with n=2 and n2=2 takes this branch, so the cut
            // points become 1 and 2 and the result is "a*c".
            if (s.length() <= n + n2) {
                length = s.length() - 1;
                n = 1;
            }
            else {
                length = s.length() - n2;
            }
            // The three parts are the kept prefix [0, n), the masked span [n, length) and the kept
            // suffix. For example, "abcdefgh" with n=2 and n2=3 gives "ab***fgh".
            final String[] splitAtPoint = StringHelper.splitAtPoint(s, n, length);
            return StringHelper.join("", StringHelper.getOrEmpty(splitAtPoint, 0),
                    StringHelper.repeatChar(StringHelper.getOrEmpty(splitAtPoint, 1), '*'),
                    StringHelper.getOrEmpty(splitAtPoint, 2));
        }
        return "";
    }

    /**
     * A prefix count of s.length() - 12 masks the final twelve characters, so a 16-digit string
     * keeps its first four digits. At twelve characters or fewer the count clamps to zero and
     * everything is masked.
     */
    public static String maskTailDigits(final String s) {
        if (s != null && s.length() > 0) {
            return maskMiddle(s, s.length() - 12, 0);
        }
        return "";
    }

    public static String maskEmail(final String s) {
        if (s != null && s.length() > 0) {
            if (s.length() <= 1) {
                return "";
            }
            final int index = s.indexOf('@');
            if (index < 0) {
                final String[] splitAt = StringHelper.splitAt(s, 1);
                return StringHelper.join("", StringHelper.getOrEmpty(splitAt, 0),
                        StringHelper.repeatChar(StringHelper.getOrEmpty(splitAt, 1), '*'));
            }
            // local part, '@', domain name, top-level suffix
            final String[] splitAtTwoPoints = StringHelper.splitAtTwoPoints(s, index, index + 1, s.lastIndexOf('.'));
            // If the last '.' comes before the '@' or is missing, the third cut goes negative and
            // splitAt keeps the whole domain as one part, which is then fully masked: "a.b@host"
            // gives "***@****".
            return StringHelper.join("", StringHelper.repeatChar(StringHelper.getOrEmpty(splitAtTwoPoints, 0), '*'),
                    StringHelper.getOrEmpty(splitAtTwoPoints, 1),
                    StringHelper.repeatChar(StringHelper.getOrEmpty(splitAtTwoPoints, 2), '*'),
                    StringHelper.getOrEmpty(splitAtTwoPoints, 3));
        }
        return "";
    }

    /**
     * Keeps the first s.length() - 4 characters and masks the last four, so "abcdefgh" becomes
     * "abcd****". Four characters or fewer are masked whole, because the prefix count clamps to
     * zero.
     */
    public static String maskKeepLastFour(final String s) {
        if (s != null && s.length() > 0) {
            return maskMiddle(s, s.length() - 4, 0);
        }
        return "";
    }

    /**
     * Everything up to and including the last '.' is kept and the rest is masked, so "report.pdf"
     * gives "report.***". A string with no '.' is masked entirely.
     */
    public static String maskSuffix(final String s) {
        if (s != null && s.length() > 0) {
            final int lastIndex = s.lastIndexOf('.');
            if (lastIndex < 0) {
                return StringHelper.repeatChar(s, '*');
            }
            final String[] splitAt = StringHelper.splitAt(s, lastIndex + 1);
            return StringHelper.join("", StringHelper.getOrEmpty(splitAt, 0),
                    StringHelper.repeatChar(StringHelper.getOrEmpty(splitAt, 1), '*'));
        }
        return "";
    }

    /**
     * Masks the last two characters, so "abcd" gives "ab**", and maskAddress uses it on the third
     * group. Null or empty input is logged and yields an empty string.
     */
    public static String maskTail(final String str) {
        if (TextUtils.isEmpty(str)) {
            Log.e(DataMasker.logTag, "");
            return "";
        }
        if (str.length() <= 2) {
            return StringHelper.repeatChar(str, '*');
        }
        final String[] splitAt = StringHelper.splitAt(str, str.length() - 2);
        return StringHelper.join("", StringHelper.getOrEmpty(splitAt, 0),
                StringHelper.repeatChar(StringHelper.getOrEmpty(splitAt, 1), '*'));
    }

    public static String maskSerial(final String s) {
        if (s != null && s.length() > 0) {
            // The cut falls at the second '-' counted from the end, so that dash starts the second
            // part. With fewer than two dashes the lookup returns -1, and the whole string goes
            // through translate instead.
            final int lastIndexOf = StringHelper.lastIndexOfNth(s, '-', 2);
            if (lastIndexOf < 0) {
                return StringHelper.translate(s, "", "");
            }
            final String[] splitAt = StringHelper.splitAt(s, lastIndexOf);
            return StringHelper.join("", StringHelper.getOrEmpty(splitAt, 0),
                    StringHelper.translate(StringHelper.getOrEmpty(splitAt, 1), "", ""));
        }
        return "";
    }

    /**
     * Keeps only the first character, so "abc" gives "a**" and "ab" gives "a*". A one-character
     * string yields an empty string.
     */
    public static String maskAllButFirst(final String s) {
        if (s != null && s.length() > 0) {
            if (s.length() <= 1) {
                return "";
            }
            return maskMiddle(s, 1, 0);
        }
        return "";
    }

    /**
     * Lengths 8 to 10 keep two characters at each end. Other lengths keep three in front and four
     * at the end, so "12345678901" gives "123****8901". For three to seven characters this falls
     * back in maskMiddle to the first and last character.
     */
    public static String maskMobile(final String s) {
        if (s != null && s.length() > 0) {
            if (s.length() <= 2) {
                return StringHelper.repeatChar(s, '*');
            }
            if (s.length() >= 8 && s.length() < 11) {
                return maskMiddle(s, 2, 2);
            }
            return maskMiddle(s, 3, 4);
        }
        return "";
    }
}
