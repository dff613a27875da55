/*
 * Checks and requests Android runtime permissions. The static helpers test grants against any
 * Context. An instance comes from a from factory for an activity or fragment host and is set up
 * with setPermissions and setRequestCode. Its requestPermissions resolves the host to its
 * activity, finds denied permissions and asks for the whole set when any is missing. Below API 23
 * nothing is requested, since permissions are granted at install time there.
 */
package com.pririvan.clocall.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequester {
    private String[] permissions;


    /**
     * Holds an Activity, androidx Fragment or platform Fragment, as set by the factories;
     * toActivity rejects anything else.
     */
    private Object host;

    /**
     * Defaults to 0 when setRequestCode is never called; it comes back in the permission result
     * callback.
     */
    private int requestCode;

    private static final String READ_CONTACTS_PERMISSION = Manifest.permission.READ_CONTACTS;

    public static String[] BASIC_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };


    public static boolean hasContactsPermission(Context context) {
        return hasPermission(context, READ_CONTACTS_PERMISSION);
    }

    public static boolean hasBasicPermissions(Context context){
        return hasPermissions(context,BASIC_PERMISSIONS);
    }

    /**
     * Stops at the first missing grant, so for (A, B) with A denied, B is never checked; an empty
     * list gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermission(Context context, String permission) {
        // A null context counts as not granted; checkCallingOrSelfPermission also covers the
        // calling process during an IPC call.
        return context != null
                && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Returns the permissions not granted, in input order; below API 23 the list is always empty.
     */
    private static List<String> findDeniedPermissions(Activity activity, String... permission) {
        List<String> denyPermissions = new ArrayList<>();
        if (isMarshmallowOrLater()) {
            for (String value : permission) {
                if (activity.checkSelfPermission(value) != PackageManager.PERMISSION_GRANTED) {
                    denyPermissions.add(value);
                }
            }
        }
        return denyPermissions;
    }

    private static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * A fragment that is not attached to an activity yields null here.
     */
    private static Activity toActivity(Object object) {

        Activity activity = null;
        if (object instanceof Activity) {
            activity = (Activity) object;
        } else if (object instanceof androidx.fragment.app.Fragment) {
            activity = ((androidx.fragment.app.Fragment) object).getActivity();
        } else if (object instanceof android.app.Fragment) {
            activity = ((android.app.Fragment) object).getActivity();
        } else {
            throw new IllegalArgumentException("The " + object.getClass().getName() + " is not support.");
        }
        return activity;
    }

    private PermissionRequester(Object host) {
        this.host = host;
    }

    public static PermissionRequester from(Activity activity) {
        return new PermissionRequester(activity);
    }

    public static PermissionRequester from(androidx.fragment.app.Fragment fragment) {
        return new PermissionRequester(fragment);
    }

    public static PermissionRequester fromPlatformFragment(android.app.Fragment fragment) {
        return new PermissionRequester(fragment);
    }

    public void requestPermissions() {
        //6.0 以上才需要申请

        if (isMarshmallowOrLater()) {
            // setPermissions must be called first: a null array makes the scan throw.
            Activity activity = toActivity(host);
            List<String> denyPermissions = findDeniedPermissions(activity, permissions);
            if (denyPermissions.size() > 0) {
                // The full configured array is requested, not only denyPermissions, so already
                // granted entries are sent again; the result goes to the activity's callback with
                // requestCode even when the host is a fragment.
                ActivityCompat.requestPermissions(toActivity(host), permissions, requestCode);
            }
        }

    }

    public PermissionRequester setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionRequester setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public static void doNothing() {

    }
}
