/*
 * Converts Chinese text to toneless pinyin for search. toQuanPin gives the full spelling,
 * toJianPin the initials, and toPinyinPair both at once in lowercase, while toT9Digits maps the
 * resulting letters onto phone keypad digits. firstLetter picks an A-Z section key from a pinyin
 * string. Each character is converted on its own with pinyin4j, using only its first reading, and
 * characters without a reading are copied through unchanged.
 */
package com.pririvan.clocall.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class PinyinUtils {
    /**
     * Matches one or more ASCII letters; applied to a single character, it tests for A-Z.
     */
    private static Pattern asciiLettersPattern = Pattern.compile("^[A-Za-z]+$");

    /**
     * Shared toneless output format, so results read "zhang" rather than carrying a tone digit.
     */
    private static HanyuPinyinOutputFormat pinyinFormat;

    static {
        pinyinFormat = new HanyuPinyinOutputFormat();
        pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    /**
     * Uppercases the text and takes the first character; anything but A-Z, and null or blank
     * input, maps to "#". Examples: "zhang" gives "Z", "张" gives "#", and " li" gives "#" because
     * only the blank check trims.
     */
    public static String firstLetter(String pinyin) {
        String index = "#";

        if (pinyin == null) {
            return index;
        }

        if (pinyin.trim().length() == 0) {
            return index;
        }

        String firstLetter = pinyin.toUpperCase().substring(0, 1);

        if (asciiLettersPattern.matcher(firstLetter).matches()) {
            index = firstLetter;
        }

        return index;
    }

    public static String toJianPin(String han) {
        if (TextUtils.isEmpty(han)) {
            return "";
        }

        StringBuilder jianPinBuilder = new StringBuilder();

        // Spaces are dropped, so "张 三" gives "zs". A character pinyin4j cannot read, such as a
        // Latin letter or digit, is appended as is and keeps its case, unlike in toPinyinPair. A
        // character that throws is logged and skipped.
        for (char ch : han.toCharArray()) {
            if (ch == ' ') {
                continue;
            }

            try {
                String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(ch, pinyinFormat);

                if (pinyinArray != null) {
                    // Only the first reading of a polyphonic character is used.
                    jianPinBuilder.append(pinyinArray[0].charAt(0));
                } else {
                    jianPinBuilder.append(ch);
                }
            } catch (Exception e) {
                Logger.error("hanziToJianPin error", e);
            }

        }

        String jianPin = jianPinBuilder.toString();

        return jianPin;
    }


    /**
     * 中文转拼音
     *
     * @return ret[0] : 全拼, ret[1]: 简拼
     */
    public static String[] toPinyinPair(String han) {
        // Unlike the other converters there is no empty check: null input throws, and empty input
        // gives two empty strings.
        String[] ret = new String[2];

        StringBuilder pinyinBuilder = new StringBuilder();
        StringBuilder jianPinBuilder = new StringBuilder();

        for (char ch : han.toCharArray()) {
            if (ch == ' ') {
                continue;
            }

            try {
                String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(ch, pinyinFormat);

                if (pinyinArray != null) {
                    // Both builders advance together, so "张三" yields "zhangsan" and "zs".
                    pinyinBuilder.append(pinyinArray[0]);
                    jianPinBuilder.append(pinyinArray[0].charAt(0));
                } else {
                    pinyinBuilder.append(ch);
                    jianPinBuilder.append(ch);
                }
            } catch (Exception e) {
                Logger.error("hanziToPinYin error", e);
            }
        }

        // Lowercasing here also folds copied non-Chinese letters: "Li四" gives "lisi" and "lis".
        ret[0] = pinyinBuilder.toString().toLowerCase();
        ret[1] = jianPinBuilder.toString().toLowerCase();

        return ret;
    }


    /**
     * 中文转拼音（全拼）
     */
    public static String toQuanPin(String han) {
        // Null or empty input returns an empty string; otherwise spaces are skipped and unreadable
        // characters kept, so "张三 Tom" gives "zhangsantom".
        if (TextUtils.isEmpty(han)) {
            return "";
        }

        StringBuilder quanPinBuilder = new StringBuilder();

        for (char ch : han.toCharArray()) {
            if (ch == ' ') {
                continue;
            }

            try {
                String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(ch, pinyinFormat);

                if (pinyinArray != null) {
                    quanPinBuilder.append(pinyinArray[0]);
                } else {
                    quanPinBuilder.append(ch);
                }
            } catch (Exception e) {
                Logger.error("hanziToQuanPin error", e);
            }

        }

        String quanPin = quanPinBuilder.toString();

        return quanPin.toLowerCase();
    }

    /**
     * 将拼音转换成数字,以方便T9搜索
     */
    public static String toT9Digits(String letters) {
        // Null or empty input is returned unchanged rather than converted.
        if (TextUtils.isEmpty(letters)) {
            return letters;
        }

        final StringBuilder digitsBuilder = new StringBuilder();

        // Letters map to the phone keypad in either case, and digits and all other characters pass
        // through. Example: "zhangsan" becomes "94264726".
        for (char ch : letters.toCharArray()) {
            switch (ch) {
                case 'a':
                case 'b':
                case 'c':
                case 'A':
                case 'B':
                case 'C':
                    digitsBuilder.append("2");
                    break;
                case 'd':
                case 'e':
                case 'f':
                case 'D':
                case 'E':
                case 'F':
                    digitsBuilder.append("3");
                    break;
                case 'g':
                case 'h':
                case 'i':
                case 'G':
                case 'H':
                case 'I':
                    digitsBuilder.append("4");
                    break;
                case 'j':
                case 'k':
                case 'l':
                case 'J':
                case 'K':
                case 'L':
                    digitsBuilder.append("5");
                    break;
                case 'm':
                case 'n':
                case 'o':
                case 'M':
                case 'N':
                case 'O':
                    digitsBuilder.append("6");
                    break;
                case 'p':
                case 'q':
                case 'r':
                case 's':
                case 'P':
                case 'Q':
                case 'R':
                case 'S':
                    digitsBuilder.append("7");
                    break;
                case 't':
                case 'u':
                case 'v':
                case 'T':
                case 'U':
                case 'V':
                    digitsBuilder.append("8");
                    break;
                case 'w':
                case 'x':
                case 'y':
                case 'z':
                case 'W':
                case 'X':
                case 'Y':
                case 'Z':
                    digitsBuilder.append("9");
                    break;
                default:
                    digitsBuilder.append(ch);
            }
        }

        return digitsBuilder.toString();


    }
}
