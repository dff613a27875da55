/*
 * Wraps the androidx PermissionChecker to test whether a pid and uid hold a permission, and turns
 * any failure of the library call into a PermissionException. checkCallingPermission and
 * checkSelfPermission both funnel into checkPermission, using either the Binder caller's identity
 * or this process's own.
 */
package app.logging.util;

import app.logging.exception.PermissionException;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;
import android.util.Log;

import androidx.core.content.PermissionChecker;

public class PermissionUtils {

    private static final String TAG = PermissionUtils.class.getSimpleName();

    public static boolean checkCallingPermission(Context context, String permission, String message)
            throws PermissionException {

        final int pid = Binder.getCallingPid();
        // When the Binder calling pid is this process, for example outside an incoming IPC call,
        // the result is false and no permission check is made.
        if (pid == Process.myPid()){
            // not called from another process
            return false;
        }

        return checkPermission(context, permission, Binder.getCallingPid(), Binder.getCallingUid(), message);
    }

    /**
     * Only PERMISSION_GRANTED gives true. The message argument fills the library's package-name
     * parameter, which checkSelfPermission sets to its own package.
     */
    public static boolean checkPermission(Context context, String permission, int pid, int uid, String message)
            throws PermissionException {
        try {
            return PermissionChecker.checkPermission(context, permission, pid, uid, message) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable throwable){
            Log.e(TAG, "checkPermission: " + throwable.getMessage() + " , you should implementation support library or androidx library");
            throw new PermissionException("you should implementation support library or androidx library");
        }
    }

    public static boolean checkSelfPermission(Context context, String permission) throws PermissionException {
        return checkPermission(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
    }
}
