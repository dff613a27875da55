/*
 * Static checks of the device vendor, based on Build fields, on whether a probe class loads, or on
 * a system property read by running getprop. Many checks are case-insensitive substring matches on
 * Build.MANUFACTURER or Build.BRAND. Nothing is cached, so each call repeats its check.
 */
package com.bytedance.embedapplog;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class RomUtils {
    private static final CharSequence SONY = "sony";
    private static final CharSequence AMIGO = "amigo";
    private static final CharSequence FUNTOUCH = "funtouch";

    public static boolean isNubia() {
        return getManufacturer().toUpperCase().contains("NUBIA");
    }

    /**
     * Runs getprop as a child process and returns its first output line. The result is "" when the
     * process or the read fails, and null when the output is empty.
     */
    private static String getProp(String property) {
        String line = "";
        BufferedReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + property);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            // The process is destroyed once one line has been read.
            p.destroy();
        } catch (Throwable ignored) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
        return line;
    }

    public static boolean isMiui() {
        boolean isMiui = false;
        try {
            // Detection rests only on whether the class loads; a loaded class always has a
            // non-empty name.
            final Class<?> cls = Class.forName("miui.os.Build");
            if (cls.getName().length() > 0) {
                isMiui = true;
            }
        } catch (Exception ignore) {

        }
        return isMiui;
    }

    public static boolean isHuawei(Context context) {
        return getManufacturer().toUpperCase().contains("HUAWEI");
    }

    public static boolean isOppo() {
        String manufacturer = Build.MANUFACTURER;
        if (!TextUtils.isEmpty(manufacturer)) {
            return manufacturer.toLowerCase().contains("oppo");
        }
        return false;
    }

    public static boolean isOnePlus() {
        return "OnePlus".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isMeizu() {
        String brand = Build.BRAND;
        if (brand == null) {
            return false;
        }

        // Locale.ENGLISH keeps lowercasing independent of the device locale.
        return brand.toLowerCase(Locale.ENGLISH).contains("meizu");
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.BRAND) ||
                "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isVivo() {
        String fp = Build.FINGERPRINT;
        if (!TextUtils.isEmpty(fp)) {
            // The fingerprint match is case-sensitive. The getprop fallback runs only when the
            // fingerprint is empty.
            return fp.contains("VIBEUI_V2");
        }

        String vivo = getProp("ro.build.version.incremental");
        return !TextUtils.isEmpty(vivo) && vivo.contains("VIBEUI_V2");
    }

    public static boolean isAsus() {
        return getManufacturer().toUpperCase().contains("ASUS");
    }

    private static String getManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        // A null manufacturer becomes "", so callers can call toUpperCase without a null check.
        return manufacturer == null ? "" : manufacturer.trim();
    }
}
