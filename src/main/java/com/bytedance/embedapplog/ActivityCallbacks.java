package com.bytedance.embedapplog;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.UUID;

/**
 * Turns activity resumes and pauses into page events: a resume opens the page (duration unset),
 * the pause that follows closes it with the time it was shown; both carry the exposure's tag. The
 * page before is its referrer.
 */
class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    private final boolean trackPages;
    private AbEvent shown;
    private String lastPage;

    ActivityCallbacks(boolean trackPages) {
        this.trackPages = trackPages;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (trackPages) {
            shown = new AbEvent();
            shown.pageKey = activity.getClass().getName();
            shown.referPageKey = lastPage;
            shown.duration = -1;
            shown.sessionTag = UUID.randomUUID().toString();
            WorkerManager.addEvent(shown);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (shown != null) {
            AbEvent closed = new AbEvent();
            closed.pageKey = shown.pageKey;
            closed.referPageKey = shown.referPageKey;
            closed.sessionTag = shown.sessionTag;
            closed.duration = closed.localTimeMs - shown.localTimeMs;
            lastPage = shown.pageKey;
            shown = null;
            WorkerManager.addEvent(closed);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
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
