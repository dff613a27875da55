/*
 * Runs APK installs one at a time through a single app-wide instance, keeping a first-in-first-out
 * queue of download IDs that wait for their turn. install either starts an install at once,
 * retries after a one-second cooldown, or queues the ID; the queue is capped by the
 * install_queue_size setting, and the oldest entries are evicted first. processQueue takes the
 * next ID, starts its install on the main thread and re-arms itself so a stalled install cannot
 * block the rest. It is driven by a timer, by the app returning to the foreground (rate-limited by
 * a setting) and by onDownloadCompleted. A weak reference lets one JumpUnknownSourceActivity be
 * handed over once through pollActivity.
 */
package com.ss.android.socialbase.appdownloader;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.downloader.log.DownloaderLogger;

import com.ss.android.socialbase.appdownloader.view.JumpUnknownSourceActivity;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import sdk.download.core.common.base.setting.DownloadSettings;
import downloader.sdk.app.common.core.status.AppStatusManager;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * 未知来源安装队列管理器
 * 负责管理多个APK安装请求的顺序执行
 * 处理安装防抖机制和自动排队安装逻辑
 */
public class UnknownSourceInstallQueue {
    // 安装队列，存储待安装的下载任务ID
    private final Queue<Integer> installQueue = new ArrayDeque<>();
    // 标识当前是否有安装任务正在进行中
    private boolean installing = false;
    /**
     * WeakReference so the queue does not keep the activity alive. pollActivity hands it out once
     * and then clears it.
     */
    private WeakReference<JumpUnknownSourceActivity> activityRef;

    
    // 安装防抖相关字段
    private long lastInstallTime = 0;
    /**
     * Any non-immediate install call made within 1000 ms of the previous doInstall is retried 1000
     * ms later.
     */
    private static final long INSTALL_COOLDOWN = 1000; // 1秒

    /**
     * Bound to the main looper, so delayed queue runs and posted installs always run on the main
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    /**
     * Starts at 0, so the first foreground return with a non-empty queue is far past the interval
     * and processes the queue at once.
     */
    private long lastResumeTime;
    
    /**
     * 获取单例实例
     */
    public static UnknownSourceInstallQueue getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * 静态内部类用于实现单例模式
     */
    private static class SingletonHolder {
        private static final UnknownSourceInstallQueue INSTANCE = new UnknownSourceInstallQueue();
    }
    
    /**
     * 私有构造函数，防止外部实例化
     */
    private UnknownSourceInstallQueue() {
        // Registered once in the constructor, so the callback lives as long as the singleton.
        AppStatusManager.getInstance().registerCallback(new AppStatusManager.AppStatusListener() {
            @Override
            public void onAppBackground() {

            }
            @Override
            public void onAppForeground() {
                if(installQueue.isEmpty()){
                    return;
                }
                // 回到前台时，若距上次处理已超过间隔则处理队列，否则延迟处理
                long auto_install_interval = DownloadSettings.global().optLong("install_on_resume_install_interval", 2 * 60 * 1000L);
                long currTime = System.currentTimeMillis();
                long timelife = currTime - lastResumeTime;
                // With the default 120000 ms interval, a resume 30000 ms after lastResumeTime
                // posts processQueueTask for 90000 ms later.
                if(timelife < auto_install_interval){
                    // Handler.hasCallbacks exists from API 29; below it a second post is harmless,
                    // as processQueue removes every pending run when the first one fires.
                    if (Build.VERSION.SDK_INT < 29 || !handler.hasCallbacks(processQueueTask)) {
                        handler.postDelayed(processQueueTask, auto_install_interval - timelife);
                    }
                    return;
                }else{
                    // lastResumeTime moves only on this immediate path. A delayed run leaves it
                    // unchanged.
                    lastResumeTime = System.currentTimeMillis();
                    processQueue();
                }
            }
        });
    }
    
    /**
     * 执行安装
     */
    private int doInstall(Context context, int downloadId, boolean force) {
        // Only a result of 1 marks an install as running. lastInstallTime is updated whatever the
        // result, so a failed start still begins the cooldown.
        int result = AppInstaller.startInstall(context, downloadId, force);
        if (result == 1) {
            installing = true;
        }
        lastInstallTime = System.currentTimeMillis();
        return result;
    }

    /**
     * A single shared Runnable instance, so removeCallbacks and hasCallbacks can find every
     * pending run.
     */
    private Runnable processQueueTask = new Runnable() {
        @Override
        public void run() {
            UnknownSourceInstallQueue.this.processQueue();
        }
    };
    /**
     * 处理安装队列中的下一个任务
     */
    private void processQueue() {
        // On API 29 and above in the background, this returns before polling, so the queue is kept
        // for the foreground callback to drain.
        if(Build.VERSION.SDK_INT >= 29 && !AppStatusManager.getInstance().isForeground()){
            return;
        }
        Integer downloadId;
        synchronized (installQueue) {
            downloadId = installQueue.poll();
        }
        // Clears both timeout runs and foreground runs, so at most the one posted below remains.
        handler.removeCallbacks(processQueueTask);
        if (downloadId != null) {
            Context context = DownloadComponentManager.getAppContext();
            // 在主线程启动安装
            if (Looper.myLooper() != Looper.getMainLooper()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        doInstall(context, downloadId, false);
                    }
                });
            } else {
                doInstall(context, downloadId, false);
            }

            // 设置超时后强制安装下一个的任务
            handler.postDelayed(processQueueTask, 20000);
        } else {
            // installing is cleared only when a poll finds the queue empty.
            installing = false;
        }
        
    }

    private boolean isWithinInstallCooldown() {
        return (System.currentTimeMillis() - lastInstallTime) < INSTALL_COOLDOWN;
    }

    /**
     * 安装APK文件
     * @param context 上下文
     * @param downloadId 下载任务ID
     * @return 安装操作的结果码
     */
    public int install(Context context, int downloadId, boolean immediate) {
        // An immediate call skips the cooldown, the foreground check and the queue, and passes
        // force as true.
        if(immediate){
            final int ret = doInstall(context, downloadId, immediate);
            return ret;
        }
        // 如果在冷却时间内，延迟安装以避免频繁触发
        if (isWithinInstallCooldown()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    install(context, downloadId, immediate);
                }
            }, INSTALL_COOLDOWN);
            // Returns 1 before the outcome is known. The retry re-enters install with the same
            // arguments, so it is checked against the cooldown again.
            return 1;
        }
        if(AppStatusManager.getInstance().isForeground()){
            DownloaderLogger.debug("leaves", "on Foreground");
            return doInstall(context, downloadId, immediate);
        }
        // When deferral applies, this returns 1 without installing or queueing the ID.
        if (AppInstaller.shouldDeferInstall()) {
            return 1;
        }
        // Below API 29, a background request starts at once when nothing is pending or running. On
        // 29 and above it is only queued, and no timer is set for it.
        final boolean queueable = Build.VERSION.SDK_INT < 29;
        if(installQueue.isEmpty() && !installing && queueable) {
            return doInstall(context, downloadId, immediate);
        }
        // 清理超出上限的排队任务
        final int queueSize = DownloadSettings.global().optInt("install_queue_size", 3);
        synchronized (installQueue) {
            // With a limit of 3 and a queue of [5,6,7], adding 8 evicts 5, giving [6,7,8]. An ID
            // that is already queued evicts nothing, and a limit of 0 empties the queue.
            while (installQueue.size() >= queueSize && !installQueue.isEmpty() && !installQueue.contains(downloadId)) {
                installQueue.poll();
            }
        }
        if(queueable){
            // The timer restarts on every queued request, so processQueue fires the timeout after
            // the most recent one.
            handler.removeCallbacks(processQueueTask);
            long timeout = DownloadSettings.obtain(downloadId).optLong("install_queue_timeout", 20000);
            handler.postDelayed(processQueueTask, timeout);
        }
        synchronized (installQueue) {
            // Duplicate IDs are not added again, but the call still returns 1.
            if (!installQueue.contains(downloadId)) {
                installQueue.offer(downloadId);   
            }
            return 1;
        }
    }
    
    /**
     * A one-shot handoff: the reference is cleared even when an Activity is returned, and a
     * finishing Activity yields null.
     */
    public JumpUnknownSourceActivity pollActivity() {
        JumpUnknownSourceActivity activity = activityRef != null ? activityRef.get() : null;
        activityRef = null;
        if (activity != null && activity.isFinishing()) {
            return null;
        }
        return activity;
    }

    public void setActivity(JumpUnknownSourceActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * 下载信息与文件路径有效时，处理安装队列中的下一个任务
     */
    void onDownloadCompleted(DownloadInfo downloadInfo, String filePath) {
        if(downloadInfo == null || TextUtils.isEmpty(filePath)){
            return;
        }
        processQueue();
    }

    
}
