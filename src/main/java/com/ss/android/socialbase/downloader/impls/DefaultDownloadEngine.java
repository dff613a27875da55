/*
 * Starts downloads by wrapping each task in a DownloadRunnable and queueing it on a scheduler. The
 * scheduler is held in a static field that each constructor call replaces. The overridden engine
 * hooks list, pause, remove and update progress through that scheduler, and return early or false
 * while it is null. The static helpers work on the chunk executor from DownloadComponentManager.
 * They submit runnables, run callables to completion, and reclaim a submitted chunk task that has
 * not started yet.
 */
package com.ss.android.socialbase.downloader.impls;

import app.downloader.log.DownloaderLogger;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import downloader.watchdog.DownloadRunnable;
import downloader.watchdog.DownloadTaskScheduler;

import sdk.download.core.common.base.constants.StatusUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public class DefaultDownloadEngine extends AbsDownloadEngine {


    /**
     * Static, so all engine instances share one scheduler. Constructing another engine swaps in a
     * new, empty scheduler for every instance.
     */
    private static DownloadTaskScheduler taskScheduler;

    public DefaultDownloadEngine() {
        taskScheduler = new DownloadTaskScheduler();
    }

    @Override
    public void startDownloadInternal(int downloadId, DownloadTask task) {
        if(task==null){
            return;
        }

        DownloaderLogger.info("DownloadTask",
                "start doDownload for task : " + downloadId);

        // The runnable carries the task and the inherited mainHandler. It is only queued here, not
        // run on the calling thread.
        DownloadRunnable downloadTaskHandler =
                new DownloadRunnable(task, mainHandler);

        taskScheduler.enqueue(downloadTaskHandler);
    }

    @Override
    protected DownloadRunnable getDownloadHandler(int downloadId) {
        if(taskScheduler==null){
            return null;
        }
        // Takes the runnable out of the scheduler rather than only reading it.
        DownloadRunnable downloadTaskHandler = taskScheduler.removeTaskById(downloadId);
                 return downloadTaskHandler;

    }

    @Override
    public List<Integer> getAllTaskIds() {
        return taskScheduler.getTaskIds();
    }


    @Override
    public void updateProgress(int taskId, long downloadedBytes) {
        if(taskScheduler==null){
            return;
        }
        taskScheduler.updateTaskProgress(taskId, downloadedBytes);
    }

    @Override
    public void setDownloadHandler(DownloadRunnable handler) {
        if(taskScheduler==null){
            return;
        }
        taskScheduler.removeTask(handler);
    }

    @Override
    public boolean isDownloading(int downloadId) {
        if(taskScheduler==null){
            return false;
        }

        // Only an id the scheduler reports as paused can yield true, and only while its stored
        // status still counts as downloading. A paused id whose info is missing returns false
        // without being stopped.
        if(taskScheduler.isTaskPaused(downloadId)){
            DownloadInfo downloadInfo = getDownloadInfo(downloadId);
            if(downloadInfo==null){
                return false;
            }
            if(StatusUtils.isDownloadingStatus(downloadInfo.getStatus())){
                return true;
            }

            //将任务从running表中删除，否则会影响getAllTaskIds()正常工作
            stopTaskInternal(downloadId);
        }
        return false;
    }


    @Override
    public void stopTaskInternal(int downloadId) {
        if(taskScheduler==null){
            return;
        }

        taskScheduler.pauseTask(downloadId);
    }


    /**
     * 提交所有任务并返回Future列表
     */
     public static List<Future> submitAll(List<Runnable> tasks) {
        ExecutorService chunkExecutorService = DownloadComponentManager.getChunkExecutor();

        // Futures are added in input order, so index i of the result belongs to tasks.get(i).
        List<Future> futures = new ArrayList<>(tasks.size());
        for (Runnable task : tasks) {
            futures.add(chunkExecutorService.submit(task));
        }
        return futures;
    }

    /**
     * 执行所有任务
     */
   public static  void runAllTasks(List<Callable<Object>> tasks) throws InterruptedException {
        ExecutorService chunkExecutorService = DownloadComponentManager.getChunkExecutor();
        if (chunkExecutorService != null) {
            // invokeAll blocks until every callable has finished, and its results and exceptions
            // are discarded. With no executor nothing runs and the call returns at once.
            chunkExecutorService.invokeAll(tasks);
        }
    }

    public static Runnable pollUnstartedTask(List<Future> futures) {
        if (futures == null || futures.isEmpty()) {
            return null;
        }

        try {
            ExecutorService chunkExecutorService = DownloadComponentManager.getChunkExecutor();
            // Inspecting pending work needs the ThreadPoolExecutor work queue, so any other
            // executor type yields null.
            if (!(chunkExecutorService instanceof ThreadPoolExecutor)) {
                return null;
            }

            ThreadPoolExecutor executor = (ThreadPoolExecutor) chunkExecutorService;
            Queue<Runnable> queue = executor.getQueue();

            if (queue == null || queue.isEmpty()) {
                return null;
            }

            // 遍历查找并原子性remove
            Runnable unstartedTask = null;
            for (Future future : futures) {
                // submit on a ThreadPoolExecutor queues the returned FutureTask itself, so remove
                // succeeds only for a task no worker has taken yet. The first such future in list
                // order wins.
                if (future instanceof Runnable) {
                    Runnable r = (Runnable) future;
                    // remove()返回true说明任务还在队列中未被拿走
                    if (queue.remove(r)) {
                        unstartedTask =  r;
                        break;
                    }
                }
            }

            if (unstartedTask != null) {
                // 从Future列表中移除该未启动的任务
                futures.remove(unstartedTask);
                return unstartedTask;
            }

        } catch (Throwable throwable) {
            // Any failure, including an unmodifiable futures list, is logged and turned into a
            // null result.
            DownloaderLogger.error("DefaultDownloadEngine", "getUnstartedTask() error: " + throwable.toString());
        }

        return null;
    }
}
