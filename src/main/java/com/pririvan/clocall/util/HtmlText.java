/*
 * Builds highlight markup by wrapping part of a string in a fixed-color font tag, parses it into
 * Spanned text with Html.fromHtml, and offers small regex and case-insensitive string tests.
 */
package com.pririvan.clocall.util;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class HtmlText {
    private static Pattern digitsPattern = Pattern.compile("^[0-9\\s]+$");
    private static Pattern lowerCasePattern = Pattern.compile("^[a-z]+$");

    public static Spanned fromHtml(String word) {
        return Html.fromHtml(word);
    }

    public static String wrapInColorFont(String search){
        return "<font color=" + "'#0B63D2'" + ">" + search + "</font>";
    }

    public static Spanned highlightAt(
            String item,
            String search,
            int position){
        // Only search.length() is used, not its content: ("Hello", "ll", 2) yields "He<font
        // color='#0B63D2'>ll</font>o". Throws if position plus that length passes the end of item.
        String query = item.substring(0, position) + wrapInColorFont(item.substring(position,position + search.length())) + item.substring(position + search.length());
        Spanned result = fromHtml(query);
        return result;
    }

    public static Spanned highlightRange(
            String item,
            int start ,int end){
        // end is exclusive, as in substring; start > end or end past the string throws.
        String query = item.substring(0, start) + wrapInColorFont(item.substring(start,end)) + item.substring(end);
        Spanned result = fromHtml(query);
        return result;
    }

    public static boolean isLowerCase(String word){
        // With the ^ and $ anchors, find needs the whole string to be ASCII a-z, so "" and "aB"
        // give false.
        return lowerCasePattern.matcher(word).find();
    }

    public static boolean containsIgnoreCase(String all, String part){
        // Both the equals and contains branches ignore case. ("Abc", "abc") is true,
        // and ("Abcd", "bC") is true.
        return !TextUtils.isEmpty(all) && !TextUtils.isEmpty(part) && (all.equalsIgnoreCase(part) || all.toLowerCase().contains(part.toLowerCase()));
    }

    public static boolean isDigits(String input){
        // True only for digits and whitespace: "12 34" passes, "" and "1-2" fail.
        return digitsPattern.matcher(input).find();
    }
}
