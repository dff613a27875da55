/*
 * Tracks the app's activities as a singleton Application.ActivityLifecycleCallbacks. Created
 * activities go onto a stack, and the finish and lookup methods walk that stack. Start/stop and
 * resume/pause counters answer whether the app is in the foreground or resumed. When a logged-in
 * app comes back from the background, it posts startCallActivityIfNeeded, which opens CallActivity
 * for a pending call in state 1, and it calls registerWithLogin on DmClientViewMode. When the last
 * started activity stops, a random draw may finish every tracked activity, but only if that
 * activity is a MainActivity.
 */
package com.pririvan.clocall;

import androidx.annotation.NonNull;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.ui.dial.CallActivity;
import com.pririvan.clocall.ui.login.LoginActivity;
import com.pririvan.clocall.ui.main.MainActivity;
import com.pririvan.clocall.util.KeyboardUtils;
import com.pririvan.clocall.util.Logger;
import com.pririvan.clocall.viewmode.DmClientViewMode;

import java.util.Iterator;
import java.util.Stack;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Holder idiom: the JVM builds INSTANCE only on the first getInstance call, and class
     * initialization makes that creation thread-safe without locking.
     */
    private static class InstanceHolder {
        static final ActivityTracker INSTANCE = new ActivityTracker();
    }

    public static ActivityTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Holds activities in creation order, so the last element is the newest one still alive.
     * onActivityCreated adds entries; onActivityDestroyed and the finish methods remove them.
     */
    private final Stack<Activity> activityStack = new Stack<>();
    /**
     * The counters only ever grow, so only their differences matter. For example, resumedCount 5
     * and pausedCount 4 means one activity is resumed.
     */
    private int resumedCount, pausedCount; //Resume活动的数量
    private int startedCount, stoppedCount; //活动启动数量或活动停止数量
    /**
     * Always equals startedCount minus stoppedCount, because both lifecycle methods change it by
     * one together with those counters.
     */
    private int finalCount;  // 处于启动状态的活动数量，为 0 时说明应用进入后台

    private ActivityTracker() {

    }

    boolean isInForeground() {
        return startedCount > stoppedCount;
    }

    /**
     * If user info exists, everything except MainActivity instances is finished; otherwise
     * everything except LoginActivity instances. Removal goes through the iterator, because
     * removing from the stack while iterating would throw ConcurrentModificationException.
     */
    public void finishOtherActivities() {
        final Iterator<Activity> iterator = activityStack.iterator();
        final boolean loggedIn = AppConfig.getInstance().hasUserInfo();
        while (iterator.hasNext()) {
            final Activity activity = iterator.next();
            if (loggedIn) {
                if (!(activity instanceof MainActivity)) {
                    activity.finish();
                    iterator.remove();
                }
            } else {
                if(!(activity instanceof LoginActivity)) {
                    activity.finish();
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns true only when it actually starts CallActivity: the caller value is non-empty, the
     * call state equals 1, and the newest tracked activity is not already a CallActivity.
     */
    public boolean startCallActivityIfNeeded() {
        final App.AppCompanion appCompanion = App.Companion;
        final DmClientViewMode dmClientViewMode = appCompanion.getInstance().getAppViewModelProvider().get(DmClientViewMode.class);
        final String callee = dmClientViewMode.getMCaller().getValue();
        if (!TextUtils.isEmpty(callee)) {
            // The null check must come first, because comparing the boxed call state with 1
            // unboxes it and would throw on null.
            if (dmClientViewMode.getCallState() != null &&
                    dmClientViewMode.getCallState() == 1) {
                final ActivityTracker tracker = getInstance();
                // getInstance() returns this same singleton, so this is simply the newest activity
                // on this tracker's stack.
                final Activity activity = tracker.getTopActivity();
                if (!(activity instanceof CallActivity)) {
                    Logger.debug("======>>>>>> check2CallActivity, startCallActivity ");
                    CallActivity.Companion.start(appCompanion.getInstance(), callee, false, false,null);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches the exact runtime class, so subclasses of cls stay open.
     */
    public void finishActivitiesOf(Class<?> cls) {
        final Iterator<Activity> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            Activity activity =  iterator.next();
            if (activity.getClass().equals(cls)) {
                activity.finish();
                iterator.remove();
            }
        }

    }

    /**
     * Finishes each tracked activity and leaves the stack empty. The later onActivityDestroyed
     * calls then find nothing to remove, which is harmless.
     */
    public void finishAllActivities() {
        final Iterator<Activity> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            final Activity activity = iterator.next();
            activity.finish();
            iterator.remove();
        }
    }

    /**
     * Returns the most recently created activity that is still tracked, not necessarily the
     * resumed one; returns null when nothing is tracked.
     */
    public Activity getTopActivity() {
        if (activityStack.size() == 0) {
            return null;
        }
        return activityStack.get(activityStack.size() - 1);
    }

    /**
     * Scans from the oldest entry, so with duplicates it returns the earliest-created instance of
     * exactly that class.
     */
    public Activity findActivity(Class<?> cls) {
        for (Activity activity : activityStack) {
            if (activity.getClass().equals(cls)) {
                return activity;
            }
        }

        return null;
    }

    public boolean isResumed() {
        return resumedCount > pausedCount;
    }

    /**
     * Does nothing unless the argument is a MainActivity; in that case it finishes every tracked
     * activity, including the passed one.
     */
    public void onMainActivityShown(Activity activity) {
        if(activity instanceof MainActivity) {
            getInstance().finishAllActivities();
        }
    }

    // ================================= ActivityLifecycleCallbacks =================================

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        activityStack.add(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        ++startedCount;
        ++finalCount;

        Logger.debug("======>>>>>> onActivityStarted, mActivityStarted: " + startedCount + "   mFinalCount: " + finalCount);
        // finalCount is 1 here only when no activity was started before this one. startedCount !=
        // 1 then rules out the first start of the process. Example: cold start gives started 1,
        // final 1, so nothing runs; returning from background gives started 3, stopped 2, final 1,
        // so the block runs.
        if (finalCount == 1 && AppConfig.getInstance().hasUserInfo()) {
            Logger.debug("======>>>>>> onActivityStarted, activity: " + activity);
            // 当后台切到前台时，为启动并注册
            if (startedCount != 1) {
                final App.AppCompanion appCompanion = App.Companion;
                final DmClientViewMode dmClientViewMode = appCompanion.getInstance().getAppViewModelProvider().get(DmClientViewMode.class);
                try {
                    // Deferred through the decor view's message queue instead of being called
                    // directly. An exception while posting is only logged, and registration still
                    // runs afterwards.
                    activity.getWindow().getDecorView().post(this::startCallActivityIfNeeded);
                } catch (Exception e) {
                    Logger.warn("======>>>>>> onActivityStarted, e: " + e);
                }
                dmClientViewMode.registerWithLogin();
            }
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        ++resumedCount;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        ++pausedCount;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        ++stoppedCount;
        --finalCount;
        // Reached when stoppedCount catches up with startedCount, meaning no activity is started
        // any more.
        if (finalCount == 0) { // 说明是当前活动从前台切到后台进行了silent的情况
            int ra = KeyboardUtils.randomInt(0, 100);
            Logger.debug("======>>>>>> onActivityStopped, activity: " + activity);
            Logger.debug("======>>>>>> onActivityStopped, random: " + ra);
            // All three conditions are needed: a draw of at most 40, stored user info, and a user
            // that is not a company user.
            if (ra <= 40 && AppConfig.getInstance().hasUserInfo() && !AppConfig.getInstance().getUserInfo().sIsCompanyUser()) {
                onMainActivityShown(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Vector.remove returns false and changes nothing if a finish method already removed this
        // activity.
        activityStack.remove(activity);
    }
}
