/*
 * Requests permissions from an activity with an ErrorListener, receives the result as request
 * code, permissions and grant results, and checks one permission for a context.
 */
package download.callback;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

public interface PermissionCallback {
    void onRequestResult(@NonNull Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

    void requestPermissions(@NonNull Activity activity, @NonNull String[] permissions, ErrorListener listener);

    boolean hasPermission(@NonNull Context context, @NonNull String permission);
}
