/*
 * Checks whether a given context holds a named permission.
 */
package download.callback;

import android.content.Context;

public interface PermissionChecker2 {
    boolean checkPermission(Context context, String permission);
}
