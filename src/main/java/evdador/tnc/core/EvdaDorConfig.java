/*
 * Holds process-wide static settings for the config SDK and connects app lifecycle events to
 * TncManager. Callers must supply a DeviceInfoProvider through setDepend before any refresh,
 * because TncManager reads hosts and device fields through getDepend. init checks the context,
 * registers a hook that forwards each resumed activity to onActivityResume, initializes
 * TncConfigHelper with the process flag, and may start a first refresh.
 */
package evdador.tnc.core;

import app.net.queue.ErrorReporter;
import app.net.queue.HostResolver;
import app.net.queue.RequestQueue;
import app.net.queue.RequestQueues;
import app.talravan.config.DeviceInfoProvider;
import app.talravan.config.StringTransformer;
import app.talravan.config.TncConfigHelper;
import evdador.sdk.tnc.core.util.AppStateUtils;
import evdador.sdk.tnc.core.util.TncLogger;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.l.e;
import com.bytedance.sdk.openadsdk.l.g;

import java.io.File;

public class EvdaDorConfig {
    public static HostResolver settings = null;

    /**
     * Config开关
     */
    private static boolean enabled = true;
    private static StringTransformer urlInterceptor = null;
    private static String cacheDir = null;
    private static DeviceInfoProvider depend = null;

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Throws instead of returning null, so setDepend must run before TncManager reads hosts or
     * builds a config URL.
     */
    public static DeviceInfoProvider getDepend() {
        if (depend != null) {
            return depend;
        }
        throw new IllegalArgumentException("sITTNetDepend is null");
    }

    /**
     * No queue is cached here; TncManager.requestDomain calls this once per host attempt.
     */
    public static RequestQueue getTncClient(Context context) {
        // 初始化默认的request queue
        RequestQueue queue = RequestQueues.createQueue(context);
        return queue;
    }

    public static void onActivityResume(Activity activity) {
        if (activity == null) {
            return;
        }
        // Only the application context is captured, so the task keeps no reference to the
        // activity.
        final Context context = activity.getApplicationContext();
        e.a(new g("evdador onActivityResume") {
            @Override
            public void run() {
                // Restoring first loads the persisted refresh time and saved config before
                // onResume decides whether a fetch is due.
                TncManager.getInstance(context).restoreRefreshState();
                TncManager.getInstance(context);
                TncManager.onResume(context);
            }
        });

    }
    public static void init(Context context, Application app, boolean  trySubProcess ) {
        if (context == null) {
            throw new IllegalArgumentException("tryInitAdTTNet context is null");
        }
        // Each resumed activity of the app then goes through onActivityResume.
        if (app != null) {
            app.registerActivityLifecycleCallbacks(new ResumeCallbacks());
        }
        TncConfigHelper.getInstance().init(context, AppStateUtils.isMainProcess(context));
        // A refresh is tried when the app is in the foreground, or in a non-main process when
        // trySubProcess is set; TncManager itself checks whether enough time has passed.
        if ((AppStateUtils.isAppForeground(context) || (!AppStateUtils.isMainProcess(context) && trySubProcess))) {
            TncManager.getInstance(context).restoreRefreshState();
            // 不管什么时候都尝试刷新，交给TNCManager自己判断是否真的需要刷新（是否超过一定的时间间隔）
            TncManager.getInstance(context).refresh();
        }
        if(!AppStateUtils.isMainProcess(context)){
            return;
        }

        // In the main process this makes sure the singleton exists, and creating it installs it as
        // the URL interceptor.
        TncManager.getInstance(context);
    }

    public static void setDepend(DeviceInfoProvider sITTNetDepend) {
        depend = sITTNetDepend;
    }

    public static void setUrlInterceptor(StringTransformer transformer) {
        urlInterceptor = transformer;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static String getCacheDirectory(Context context) {
        try {
            // The directory is resolved once; later calls return the cached absolute path. The
            // result of mkdirs is not checked. On an exception the error is reported and the
            // current value, null on first use, is returned.
            if (TextUtils.isEmpty(cacheDir)) {
                File cacheDirectory = new File(context.getCacheDir(), "VEvdaDorSdk");

                cacheDirectory.mkdirs();
                cacheDir = cacheDirectory.getAbsolutePath();
            }
        } catch (Throwable t) {
            ErrorReporter.report(t, "init adnetsdk default directory error ");
        }
        return cacheDir;
    }

    public static StringTransformer getUrlInterceptor() {
        return urlInterceptor;
    }

    public static void enableDebug() {
        TncLogger.setLevel(TncLogger.Level.DEBUG);
    }

    /**
     * Only onActivityResumed does any work.
     */
    private static class ResumeCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            onActivityResume(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

}
