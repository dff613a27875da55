/*
 * Guesses whether the app runs on an emulator by summing a score and returning true once the score
 * passes 3. The score comes from system properties, the camera-flash feature, the sensor count,
 * and whether any app can handle a dial intent. Properties are read through reflection on
 * android.os.SystemProperties. A missing property counts toward the score just as a matching value
 * does.
 */
package com.pririvan.clocall.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;

import com.pririvan.clocall.App;

import java.lang.reflect.Method;

public class EmulatorDetector {

    /**
     * Reflection calls the hidden get(String) method; any failure is logged and gives null, which
     * isEmulator treats as a suspicious value.
     */
    private static String getSystemProperty(String propName) {
        String line = null;
        try {
            Class<?> clsSystemProperties = Class.forName("android.os.SystemProperties");
            Method method = clsSystemProperties.getMethod("get", String.class);
            Object object = method.invoke(null, propName);
            if (object != null) {
                line = (String) object;
            }
        } catch (Exception ex) {
            Logger.debug("getProperty == > " + ex.getMessage());
        }
        return line;
    }


    public static boolean isEmulator() {
        // Most checks add 1 and two checks add 10, so either of those two alone passes the
        // threshold of 3; otherwise four one-point checks are needed.
        int score = 0;

        //判断基带
        String baseBand = getSystemProperty("gsm.version.baseband");
        if (baseBand == null || baseBand.contains("1.0.0.0")) {
            score++;
        }

        String flavor = getSystemProperty("ro.build.flavor");
        if (flavor == null || flavor.contains("vbox") || flavor.contains("sdk_gphone")) {
            score++;
        }
        String productBoard = getSystemProperty("ro.product.board");
        if ((productBoard == null) || (productBoard.contains("android") | (productBoard.contains("goldfish")))) {
            score++;
        }
        String boardPlatform = getSystemProperty("ro.board.platform");
        if ((boardPlatform == null) || (boardPlatform.contains("android"))) {
            score++;
        }

        //判断硬件
        String hardware = getSystemProperty("ro.hardware");
        if (hardware == null) {
            score++;
        } else if (hardware.toLowerCase().contains("ttvm") || hardware.toLowerCase().contains("nox")) {
            score += 10;
        }

        if (!App.Companion.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            score++;
        }

        SensorManager sensorManager = (SensorManager) App.Companion.getContext().getSystemService(Context.SENSOR_SERVICE);
        // Fewer than seven sensors of any type adds one point.
        if (sensorManager.getSensorList(Sensor.TYPE_ALL).size() < 7) {
            score++;
        }

        //判断是否存在拨号的应用
        Intent dialIntent = new Intent();
        // The intent is only resolved, never started, so no call is placed; if no activity can
        // handle ACTION_DIAL, ten points are added.
        dialIntent.setData(Uri.parse("tel:" + "123456"));
        dialIntent.setAction(Intent.ACTION_DIAL);
        boolean canResolveActivity = dialIntent.resolveActivity(App.Companion.getContext().getPackageManager()) != null;
        if (!canResolveActivity) {
            score += 10;
        }
        Logger.debug("EmulatorCheckUtil == > " + score);

        // Example: a null baseband, no camera flash and few sensors give a score of 3, which is
        // still false; one more point makes the result true.
        return score > 3 ? true : false;
    }

}
