package com.pririvan.clocall.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Random;

public class KeyboardUtils {
    private static Random sRandom = new Random();

    /**
     * The form a password travels in: the same MD5 that setting a password sends, so a login
     * matches the password set before.
     */
    public static String encodePassword(String password) {
        return Utils.md5(password);
    }

    /**
     * Strips whitespace and punctuation, as the contact mirror stores numbers: "+86 138-0013"
     * gives "861380013".
     */
    public static String normalizeNumber(String number) {
        if (number == null) {
            return null;
        }
        return number.replaceAll("\\s*", "").replaceAll("\\p{Punct}", "");
    }

    /**
     * A random int from min to max, both included.
     */
    public static int randomInt(int min, int max) {
        return min + sRandom.nextInt(max - min + 1);
    }

    /**
     * The source of randomInt's draws (ActivityTracker's on going to the background); tests set
     * their own.
     */
    public static void setRandom(Random random) {
        sRandom = random;
    }

    public static void showSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
