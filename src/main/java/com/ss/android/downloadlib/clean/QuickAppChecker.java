/*
 * Checks after a delay whether a quick app was installed, and reports the outcome for a model id.
 * sendQuickAppMessage queues a message on a WeakMessageHandler on the main looper, delayed by an
 * interval from settings. onMessage reads the install state from the listener, looks up the
 * TaskInfo, and reports according to the message type. The runnables map holds fallback tasks by
 * id; only message type 7 reads them.
 */
package com.ss.android.downloadlib.clean;

import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.ss.android.downloadlib.DownloadEventReporter;
import com.ss.android.downloadlib.util.Logger;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import app.model.MediaRequest;
import downloader.watchdog.WeakMessageHandler;
import download.model.AdEvent;
import download.model.TaskInfo;

import java.util.concurrent.ConcurrentHashMap;

public class QuickAppChecker implements WeakMessageHandler.MessageCallback {
    private static String TAG = "OooO0o";
    /**
     * volatile so that double-checked locking publishes a fully built instance.
     */
    private static volatile QuickAppChecker instance;
    private WeakMessageHandler handler;
    /**
     * Tasks keyed by model id, run in message type 7 when no quick app is found; concurrent
     * because they are read from the handler's thread.
     */
    private ConcurrentHashMap<Long, Runnable> runnables = null;

    public QuickAppChecker() {
        runnables = new ConcurrentHashMap<>();
        handler = new WeakMessageHandler(Looper.getMainLooper(), this);
    }

    public static QuickAppChecker getInstance() {
        if (instance == null) {
            synchronized (QuickAppChecker.class) {
                if (instance == null) {
                    instance = new QuickAppChecker();
                }
            }
        }
        return instance;
    }

    /**
     * True only when the task info, its resume controller and that controller's value are all
     * present and the value is non-empty.
     */
    public static boolean hasValidAppInfo(TaskInfo taskInfo) {
        return taskInfo != null && taskInfo.getResumeController() != null && !TextUtils.isEmpty(taskInfo.getResumeController().getValue());
    }

    /**
     * A null info counts as idle; otherwise only status 0 or -4 does.
     */
    public static boolean isDownloadIdle(DownloadInfo info) {
        return info == null || (info.getStatus() == 0 || info.getStatus() == -4);
    }

    public void sendQuickAppMessage(int msgWhat, TaskInfo adEvent, AdEvent creativeAd) {
        Logger.log(TAG, "sendQuickAppMsg msgWhat:" + msgWhat, null);
        if (handler == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = msgWhat;
        // onMessage reads this value back as the model id for lookup and reporting.
        msg.obj = adEvent.getTotalBytes();
        handler.sendMessageDelayed(msg, getCheckInterval());
    }

    public long getCheckInterval() {
        // Default is 1200; sendMessageDelayed takes milliseconds.
        return AppContextHolder.getSettings().optLong("quick_app_check_internal", 1200);
    }

    @Override
    public void onMessage(Message msg) {
        if (msg == null) {
            return;
        }
        boolean isQuickAppInstalled = false;
        if (AppContextHolder.getQuickAppListener() != null) {
            isQuickAppInstalled = AppContextHolder.getQuickAppListener().isQuickAppInstalled();
        }
        long mdlId = 0;
        // Any obj that is not a Long leaves the id at 0.
        if (msg.obj instanceof Long) {
            mdlId = (long) msg.obj;
        }
        TaskInfo taskInfo = ModelManager.getInstance().getTaskInfo(mdlId);
        // Applies before the switch, so every message type caps a MediaRequest at 3 attempts.
        if (taskInfo instanceof MediaRequest) {
            // 设置最大尝试次数
            ((MediaRequest) taskInfo).setMaxAttempts(3);
        }
        // Types 5 and 4 report only when the quick app is installed, differing only in the last
        // argument; any other type does nothing beyond the lookup above.
        switch (msg.what) {
            case 5:
                if (!isQuickAppInstalled) {
                    return;
                }
                DownloadEventReporter.getInstance().reportQuickAppResult(mdlId, true, 1);
                break;
            case 4:
                if (!isQuickAppInstalled) {
                    return;
                }
                DownloadEventReporter.getInstance().reportQuickAppResult(mdlId, true, 2);
                break;
            case 7:
                Runnable r = runnables.get(mdlId);
                // The entry is removed whether or not it runs, so each cached task is used at most
                // once.
                runnables.remove(mdlId);
                if (isQuickAppInstalled) {
                    DownloadEventReporter.getInstance().reportQuickAppInstalled(mdlId, 1);
                    DownloadEventReporter.getInstance().reportQuickAppResult(mdlId, true, 1);
                } else {
                    // 未安装时执行缓存的任务
                    if (r != null) {
                        // Posted to the same handler rather than run inline, so it runs after this
                        // message finishes.
                        handler.post(r);
                    }
                    DownloadEventReporter.getInstance().reportQuickAppResult(mdlId, false, 1);
                }

                break;
        }
    }
}
