/*
 * Tracks whether the app is in the foreground by counting started activities through the
 * application's lifecycle callbacks. init attaches the single shared instance to an application,
 * and the count moves on each activity start and stop. Listeners are told only when the count
 * crosses between 0 and 1, so they hear each change of state once, not once per activity.
 */
package downloader.sdk.app.common.core.status;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Whether the app is in the foreground (one of its activities started), and who hears it change. */
public class AppStatusManager implements Application.ActivityLifecycleCallbacks {
    private static final AppStatusManager INSTANCE = new AppStatusManager();
    /**
     * A copy-on-write list lets a listener register while another thread loops over the listeners.
     */
    private final List<AppStatusListener> listeners = new CopyOnWriteArrayList<>();
    private Application application;
    private int started;

    public interface AppStatusListener {
        void onAppBackground();

        void onAppForeground();
    }

    public static AppStatusManager getInstance() {
        return INSTANCE;
    }

    /** Follows the activities of the context's application from now on. */
    public synchronized void init(Context context) {
        // Calling init again with the same application does nothing, so the callbacks are not
        // registered twice.
        if (context != null && application != context.getApplicationContext()) {
            application = (Application) context.getApplicationContext();
            application.registerActivityLifecycleCallbacks(this);
            // Activities started before this registration were never counted, so counting starts
            // over from zero.
            started = 0;
        }
    }

    public void registerCallback(AppStatusListener listener) {
        listeners.add(listener);
    }

    public boolean isForeground() {
        return started > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the first start fires: 0 becomes 1 and listeners hear foreground; a second activity
        // moving 1 to 2 stays silent.
        if (++started == 1) {
            for (AppStatusListener listener : listeners) {
                listener.onAppForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below zero when an activity started before init
        // stops; only the move from 1 to 0 reports background.
        if (started > 0 && --started == 0) {
            for (AppStatusListener listener : listeners) {
                listener.onAppBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
