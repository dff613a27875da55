/*
 * Shows toasts one at a time from any thread. Each request is posted to the main thread, where the
 * previous toast is cancelled and a new one is built with the application context.
 */
package com.pririvan.clocall.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.pririvan.clocall.App;

public class ToastUtils {

    /**
     * It is only read and written inside runnables posted to the main looper, so every access
     * happens on the main thread.
     */
    private static Toast toast;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static void showToast(final CharSequence s, final int duration) {
        handler.post(() -> {
            // Cancelling first means rapid calls replace the visible toast instead of queueing
            // behind it.
            if (null != toast) {
                toast.cancel();
            }

            toast = Toast.makeText(App.Companion.getContext(), "", duration);
            toast.setText(s);
            if (null != toast) {
                toast.show();
            }
        });
    }

    public static void showLong(CharSequence s) {
        showToast(s, Toast.LENGTH_LONG);
    }

    public static void showShortRes(@StringRes int resId) {
        // The resource is resolved on the calling thread; only the display step is posted.
        CharSequence text = App.Companion.getContext().getResources().getText(resId);
        showToast(text, Toast.LENGTH_SHORT);
    }

    public static void showShort(CharSequence s) {
        showToast(s, Toast.LENGTH_SHORT);
    }

}
