package com.bytedance.embedapplog;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The OAID providers' helpers: whether a package is installed, and a named background thread.
 */
final class ExecutorUtil {

    static boolean isPackageInstalled(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static void execute(String name, Runnable action) {
        new Thread(action, name).start();
    }
}
