package sdk.download.core.engine.common.status;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/** Tracks whether one of the app's activities is started, counting start and stop events. */
public class AppStatusMonitor implements Application.ActivityLifecycleCallbacks {
    private static final AppStatusMonitor INSTANCE = new AppStatusMonitor();
    private int startedActivities;
    private boolean registered;

    public static AppStatusMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        if (!registered && app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(this);
            registered = true;
        }
    }

    public synchronized boolean isForeground() {
        return startedActivities > 0;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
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
