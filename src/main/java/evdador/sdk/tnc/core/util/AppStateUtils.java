package evdador.sdk.tnc.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * Which process this is and whether it is in the foreground, as the ActivityManager reports it.
 */
public final class AppStateUtils {
    private AppStateUtils() {
    }

    /**
     * The main process carries the package name; a process the system does not list counts as
     * the main one.
     */
    public static boolean isMainProcess(Context context) {
        ActivityManager.RunningAppProcessInfo process = myProcess(context);
        return process == null || context.getPackageName().equals(process.processName);
    }

    public static boolean isAppForeground(Context context) {
        ActivityManager.RunningAppProcessInfo process = myProcess(context);
        return process != null
                && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    private static ActivityManager.RunningAppProcessInfo myProcess(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process;
                }
            }
        }
        return null;
    }
}
