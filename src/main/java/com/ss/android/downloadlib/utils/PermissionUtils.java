/*
 * Checks and requests runtime permissions through the host's download.callback.PermissionCallback
 * held by AppContextHolder. A check falls back to the app context's checkSelfPermission when no
 * host callback is set. A request needs both that host callback and the Activity from
 * ComplianceHelper, and its outcome reaches the caller only through the nested PermissionCallback.
 */
package com.ss.android.downloadlib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.ss.android.downloadlib.addownload.compliance.ComplianceHelper;
import com.ss.android.downloadlib.clean.AppContextHolder;

import download.callback.ErrorListener;

/** Permission checks and requests, through the host's PermissionCallback when it gave one. */
public class PermissionUtils {
    /**
     * The caller's side of a request: onDenied is called at once when no request can be made,
     * otherwise the host's listener decides which method runs.
     */
    public interface PermissionCallback {
        void onAllowed();

        void onDenied(String reason);
    }

    public static boolean hasPermission(String permission) {
        Context context = AppContextHolder.getContext();
        download.callback.PermissionCallback host = AppContextHolder.getPermissionCallback();
        if (host != null) {
            return host.hasPermission(context, permission);
        }
        // A null context counts as not granted instead of failing the call.
        return context != null && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks the host from the current screen; without a host or a screen the request is denied. */
    public static void requestPermissions(String[] permissions, final PermissionCallback callback) {
        download.callback.PermissionCallback host = AppContextHolder.getPermissionCallback();
        Activity activity = ComplianceHelper.getInstance().getActivity();
        // Either missing piece denies synchronously, before requestPermissions returns, so the
        // callback can run on the caller's own thread.
        if (host == null || activity == null) {
            callback.onDenied("no screen to ask from");
            return;
        }
        host.requestPermissions(activity, permissions, new ErrorListener() {
            @Override
            public void onError() {
                callback.onAllowed();
            }

            @Override
            public void onErrorMessage(String message) {
                callback.onDenied(message);
            }
        });
    }
}
