/*
 * Keeps a registry of live download controllers keyed by task name, plus a pool of unbound
 * controllers for reuse. startOrBindTask rebinds an existing controller, otherwise takes one from
 * the idle pool, otherwise creates a DownloadClickHandler. releaseTask moves a controller to the
 * pool once onUnbind reports it free, and a throttled cleanup pauses and drops pooled controllers
 * that have been idle for over five minutes. The configure and enable calls reach only controllers
 * already in the registry. Listener notifications are posted to the main looper and fanned out to
 * each registered DownloadCallback, held either directly or through a SoftReference.
 */
package com.ss.android.downloadlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.ss.android.downloadlib.clean.DownloadClickHandler;
import com.ss.android.downloadlib.clean.DownloadController;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import download.callback.FlagSetter;
import download.callback.TaskStarter;
import download.model.AdEvent;
import download.model.DownloadFlags;
import download.model.DownloadListener;
import download.model.TaskInfo;
import download.listener.DownloadCallback;
import sdk.download.core.common.base.setting.DownloadSettings;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadTaskManager {

    /**
     * Controllers released by releaseTask wait here until enqueueTask takes one back out with
     * remove(0).
     */
    private final List<DownloadController> idleTasks = new CopyOnWriteArrayList<>();

    private volatile static DownloadTaskManager instance = null;

    /**
     * Keyed by TaskInfo.getName(), which is the same key that the release, configure, enable and
     * lookup methods receive as tag or downloadKey.
     */
    private final Map<String, DownloadController> taskMap = new ConcurrentHashMap<>();

    /**
     * Holds DownloadCallback objects or SoftReferences to them, depending on the setting at
     * addListener time; copy-on-write lets the main-thread loops iterate while other threads add.
     */
    private final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();

    /**
     * Starts at zero, so the first release after startup always passes the five-minute throttle.
     */
    private long lastCleanupTime;

    public static DownloadTaskManager getInstance() {
        if (instance == null) {
            synchronized (DownloadTaskManager.class) {
                if (instance == null) {
                    instance = new DownloadTaskManager();
                }
            }
        }

        return instance;
    }

    private DownloadTaskManager() {

    }

    /**
     * Every notify method posts to this handler, so listener callbacks always run on the main
     * thread whatever thread the caller is on.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Synchronized so the size check and remove(0) happen together for concurrent callers; if the
     * pool emptied after startOrBindTask checked it, this falls back to createTask.
     */
    private synchronized void enqueueTask(
            Context context,
            int componentType,
            DownloadListener listener,
            TaskInfo model) {
        if (idleTasks.size() <= 0) {
            createTask(context, componentType, listener, model);
            return;
        }

        // Reuse an idle controller instead of creating a new one
        DownloadController controller = idleTasks.remove(0);

        // Runs the same attach, listen, model and bind chain as createTask, then registers the
        // reused controller under the model's name.
        controller.attachContext(context)
                .addListener(componentType, listener)
                .attachModelFast(model)
                .onBind();

        taskMap.put(model.getName(), controller);
    }

    private void createTask(
            Context context,
            int type,
            DownloadListener listener,
            TaskInfo model) {
        // A null model returns without creating or registering anything.
        if (model == null) {
            return;
        }

        DownloadController controller =
                new DownloadClickHandler();

        controller.attachContext(context)
                .addListener(type, listener)
                .attachModelFast(model)
                .onBind();

        taskMap.put(model.getName(), controller);
    }

    private void cleanupIdleTasksThrottled() {
        long currentTime = System.currentTimeMillis();

        // Returns early unless 300,000 ms have passed. For example, with lastCleanupTime at
        // 1,000,000, a call at 1,200,000 returns and a call at 1,300,000 proceeds. The timestamp
        // is updated even when the pool turns out empty.
        if (currentTime - lastCleanupTime < 5 * 60 * 1_000) {
            return;
        }

        lastCleanupTime = currentTime;

        if (idleTasks.isEmpty()) {
            return;
        }
        recycleIdleTasks();
    }

    private void recycleIdleTasks() {
        long currentTime = System.currentTimeMillis();

        List<DownloadController> clearList = new ArrayList<>();

        for (DownloadController task : idleTasks) {
            // Only controllers that are still unbound and have been unbound for more than 300,000
            // ms are paused and dropped; younger ones stay pooled for reuse.
            if (!task.isBound() && currentTime - task.getUnbindTime() > 5 * 60 * 1_000) {
                task.pauseDownload();
                clearList.add(task);
            }
        }

        if (!clearList.isEmpty()) {
            // Matches are collected first and removed in one removeAll call.
            idleTasks.removeAll(clearList);
        }
    }

    public DownloadClickHandler getDownloadTask(String tag) {
        // Returns null for an empty tag, an empty registry, a missing entry, or a controller that
        // is not a DownloadClickHandler.
        if (taskMap == null || taskMap.size() == 0 || TextUtils.isEmpty(tag)) {
            return null;
        }

        DownloadController task = taskMap.get(tag);

        return task instanceof DownloadClickHandler
                ? (DownloadClickHandler) task : null;
    }

    public void startOrBindTask(
            Context ctx,
            int type,
            DownloadListener listener,
            TaskInfo info) {
        // The name is the registry key, so a task without one is ignored.
        if (info == null || TextUtils.isEmpty(info.getName())) {
            return;
        }

        DownloadController existingTask =
                taskMap.get(info.getName());

        if (existingTask != null) {
            // An already registered controller is rebound with the new context, listener and model
            // rather than replaced.
            existingTask.attachContext(ctx)
                    .addListener(type, listener)
                    .attachModelFast(info)
                    .onBind();
            return;
        }

        if (!idleTasks.isEmpty()) {
            enqueueTask(ctx, type, listener, info);
        } else {
            createTask(ctx, type, listener, info);
        }
    }

    /**
     * Delivers onComplete(info, extra) to each listener on the main thread; a SoftReference whose
     * referent has been cleared is skipped.
     */
    public void notifyDownloadStart(final DownloadInfo info, final String extra) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object listener : listeners) {
                    if (listener instanceof DownloadCallback) {
                        ((DownloadCallback) listener).onComplete(info, extra);
                    } else if (listener instanceof SoftReference) {
                        SoftReference softRef = (SoftReference) listener;
                        Object referent = softRef.get();
                        if (referent instanceof DownloadCallback) {
                            ((DownloadCallback) referent).onComplete(info, extra);
                        }
                    }
                }
            }
        });
    }

    /**
     * Delivers onPause(info, extra) to each listener the same way.
     */
    public void notifyDownloadSuccess(final DownloadInfo info, final String extra) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object listener : listeners) {
                    if (listener instanceof DownloadCallback) {
                        ((DownloadCallback) listener).onPause(info, extra);
                    } else if (listener instanceof SoftReference) {
                        SoftReference softRef = (SoftReference) listener;
                        Object referent = softRef.get();
                        if (referent instanceof DownloadCallback) {
                            ((DownloadCallback) referent).onPause(info, extra);
                        }
                    }
                }
            }
        });
    }

    /**
     * Delivers onError(info, e, extra) to each listener the same way, passing the exception
     * through.
     */
    public void notifyDownloadFailed(final DownloadInfo info, final BaseException e, final String extra) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object listener : listeners) {
                    if (listener instanceof DownloadCallback) {
                        ((DownloadCallback) listener).onError(info, e, extra);
                    } else if (listener instanceof SoftReference) {
                        SoftReference softRef = (SoftReference) listener;
                        Object referent = softRef.get();
                        if (referent instanceof DownloadCallback) {
                            ((DownloadCallback) referent).onError(info, e, extra);
                        }
                    }
                }
            }
        });
    }

    /**
     * Delivers onPrepare(info, flags, event) to each listener the same way; flags and event may be
     * null and are passed on unchanged.
     */
    public void notifyDownloadPrepared(final TaskInfo info, @Nullable final DownloadFlags flags, @Nullable final AdEvent event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object listener : listeners) {
                    if (listener instanceof DownloadCallback) {
                        ((DownloadCallback) listener).onPrepare(info, flags, event);
                    } else if (listener instanceof SoftReference) {
                        SoftReference softRef = (SoftReference) listener;
                        Object referent = softRef.get();
                        if (referent instanceof DownloadCallback) {
                            ((DownloadCallback) referent).onPrepare(info, flags, event);
                        }
                    }
                }
            }
        });
    }

    public void addListener(DownloadCallback callback) {
        // Null callbacks are ignored.
        if (callback == null) {
            return;
        }
        // Listeners are held softly when the setting asks for it, to avoid leaking them
        if (DownloadSettings.getInstance().getBoolean("fix_listener_oom", false)) {
            listeners.add(new SoftReference(callback));
        } else {
            listeners.add(callback);
        }
    }

    /**
     * Delivers onStart(info) to each listener the same way.
     */
    public void notifyDownloadProgress(final DownloadInfo info) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object listener : listeners) {
                    if (listener instanceof DownloadCallback) {
                        ((DownloadCallback) listener).onStart(info);
                    } else if (listener instanceof SoftReference) {
                        SoftReference softRef = (SoftReference) listener;
                        Object referent = softRef.get();
                        if (referent instanceof DownloadCallback) {
                            ((DownloadCallback) referent).onStart(info);
                        }
                    }
                }
            }
        });
    }

    public void releaseTask(String downloadKey, int componentType) {
        if (TextUtils.isEmpty(downloadKey)) {
            return;
        }

        DownloadController task = taskMap.get(downloadKey);
        if (task != null) {
            // The controller moves to the idle pool and leaves the registry only when
            // onUnbind(componentType) returns true; otherwise it stays registered.
            if (task.onUnbind(componentType)) {
                idleTasks.add(task);
                taskMap.remove(downloadKey);
            }

            // A cleanup is attempted on every release of a known key, subject to the five-minute
            // throttle.
            cleanupIdleTasksThrottled();
        }
    }

    public void configureTask(String downloadKey, long downloadId, int componentType, AdEvent model, DownloadFlags eventHelper) {
        // Same as configureTaskWithCallbacks, but with no item or button listener.
        configureTaskWithCallbacks(downloadKey, downloadId, componentType, model, eventHelper, null, null);
    }

    public void configureTaskWithCallbacks(String downloadKey, long downloadId, int componentType, AdEvent model, DownloadFlags eventHelper, TaskStarter itemStarter, FlagSetter buttonStarter) {
        if (TextUtils.isEmpty(downloadKey)) {
            return;
        }
        // Unknown keys do nothing, so the task must already be bound through startOrBindTask.
        DownloadController task = taskMap.get(downloadKey);

        if (task != null) {
            // The id, model and listeners are set before handleDownload, so the controller holds
            // them when it acts.
            task.setDownloadId(downloadId)
                    .attachModel(model)
                    .attachEventListener(eventHelper)
                    .setItemClickListener(itemStarter)
                    .setButtonClickListener(buttonStarter)
                    .handleDownload(componentType);
        }
    }

    public Handler getHandler() {
        return mainHandler;
    }

    public void setTaskEnabled(final String downloadKey, final boolean enable) {
        if (TextUtils.isEmpty(downloadKey)) {
            return;
        }
        final DownloadController task = taskMap.get(downloadKey);

        if (task != null) {
            // Passes enable to stopDownloadAction on the registered controller; empty or unknown
            // keys are ignored.
            task.stopDownloadAction(enable);
        }
    }
}
