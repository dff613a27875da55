/*
 * Pulls the utm_source and utm_medium values out of a referrer query string.
 */
package com.pririvan.clocall.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReferrerParser {
    private static final String sourcePattern = "utm_source=([^&]*)";
    private static final String mediumPattern = "utm_medium=([^&]*)";


    public static String parseMedium(String referrer) {
        return extract(referrer, mediumPattern);
    }

    public static String parseSource(String referrer) {
        return extract(referrer, sourcePattern);
    }

    /**
     * Returns the first match's text up to the next '&' or the end, so
     * "utm_source=store&utm_medium=banner" gives "store" and "banner". No match, or a null
     * referrer whose exception is logged, gives an empty string.
     */
    private static String extract(String referrer, String pattern) {
        try {
            Pattern compile = Pattern.compile(pattern);
            Matcher matcher = compile.matcher(referrer);

            while (matcher.find()) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            Logger.error("referrer parse error: " + e.getMessage());
        }

        return "";
    }
}
