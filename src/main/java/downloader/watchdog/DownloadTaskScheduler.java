/*
 * Keeps the runnables of active downloads by task id and submits them to one of three executors
 * chosen by the task's executor group. enqueue prepares and registers a runnable, then submits it.
 * pauseTask and removeTaskById look the runnable up, tell it to stop, pull it from its executor
 * queue and drop it from the map. Most reads and all removals first prune entries whose runnable
 * does not report paused.
 */
package downloader.watchdog;

import android.util.SparseArray;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import sdk.download.core.base.module.report.TaskReporter;
import com.ss.android.socialbase.downloader.exception.BaseException;

import downloader.ipc.DownloadUtils;
import downloader.ipc.FlagUtils;
import sdk.download.core.common.base.setting.DownloadSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Holds running download tasks keyed by task id. Every map access locks on the class object, so
 * all instances share one lock.
 */
public class DownloadTaskScheduler {

    /**
     * A put under an existing id replaces the earlier runnable for that id.
     */
    private volatile SparseArray<DownloadRunnable> tasks;

    /**
     * Counts enqueues since the last prune; it is read and reset only under the class lock.
     */
    private int insertCount;
    {
        insertCount = 0;
        tasks = new SparseArray<>();
    }

    /**
     * 将任务从所属线程池的队列中移除；
     * 若开启 pause_with_interrupt 且任务持有 Future，则调用 future.cancel(true) 中断执行线程。
     */
    private void removeFromExecutor(DownloadRunnable task) {
        if (task == null) {
            return;
        }
        try {
            // This uses the same group-to-executor choice as enqueue (3 to the primary executor, 4
            // to the secondary, any other value to the CPU executor), so the removal targets the
            // pool the task was sent to.
            ExecutorService executorService = DownloadComponentManager.getCpuExecutor();
            DownloadTask downloadTask = task.getDownloadTask();
            if (downloadTask != null && downloadTask.getDownloadInfo() != null) {
                int executorGroup = downloadTask.getDownloadInfo().getExecutorGroup();
                if (executorGroup != 3) {
                    if (executorGroup == 4) {
                        executorService = DownloadComponentManager.getSecondaryExecutor();
                    }
                } else {
                    executorService = DownloadComponentManager.getPrimaryExecutor();
                }
            }
            if (executorService != null && (executorService instanceof ThreadPoolExecutor)) {
                ((ThreadPoolExecutor) executorService).remove(task);
                if (DownloadSettings.getSettings(task.getTaskId()).getBoolean("pause_with_interrupt", false)) {
                    Future future = task.getFuture();
                    if (future != null) {
                        future.cancel(true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops every entry whose runnable reports isPaused() false, so after a prune only paused
     * runnables remain; for {1: paused, 2: not paused} only id 1 is kept. Ids are gathered first
     * and removed in a second pass so the array is not changed while being indexed. Every caller
     * holds the class lock.
     */
    private void removeFinishedTasks() {
        try {
            List<Integer> finishedTaskIds = new ArrayList<>();

            for (int i = 0; i < tasks.size(); i++) {
                int key = tasks.keyAt(i);
                DownloadRunnable task = tasks.get(key);
                if (!task.isPaused()) {
                    finishedTaskIds.add(key);
                }
            }
            for (int i2 = 0; i2 < finishedTaskIds.size(); i2++) {
                try {
                    Integer num = finishedTaskIds.get(i2);
                    if (num != null) {
                        tasks.remove(num);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    public List<Integer> getTaskIds() {
        synchronized (DownloadTaskScheduler.class) {
            // The prune runs first, so the ids returned belong to runnables that still reported
            // paused.
            removeFinishedTasks();
            List<Integer> taskIds = new ArrayList<>();
            for (int i = 0; i < tasks.size(); i++) {
                DownloadRunnable task = tasks.get(tasks.keyAt(i));
                if (task != null) {
                    taskIds.add(task.getTaskId());
                }
            }
            return taskIds;
        }
    }

    public void updateTaskProgress(int taskId, long progress) {
        // Reads under the class lock; an unknown id is ignored.
        DownloadRunnable task;
        synchronized (DownloadTaskScheduler.class) {
            task = tasks.get(taskId);
        }
        if (task != null) {
            task.updateProgress(progress);
        }
    }

    public void enqueue(DownloadRunnable task) {
        // prepare runs before the runnable is registered or submitted, and outside the lock.
        task.prepare();
        synchronized (DownloadTaskScheduler.class) {
            // 入队计数达到 500 时做一次清理，移除已不处于暂停状态的任务，而不是每次入队都扫描
            if (insertCount >= 500) {
                removeFinishedTasks();
                insertCount = 0;
            } else {
                insertCount += 1;
            }
            tasks.put(task.getTaskId(), task);
        }
        DownloadTask downloadTask = task.getDownloadTask();
        try {
            ExecutorService executorService = DownloadComponentManager.getCpuExecutor();
            if (downloadTask != null && downloadTask.getDownloadInfo() != null) {
                // Plugin downloads are tagged with executor group 3 when divide_plugin is 1, its
                // default, and this is done before the group is read below.
                if ("mime_type_plg".equals(downloadTask.getDownloadInfo().getMimeType()) &&
                        DownloadSettings.getGlobal().getInt("divide_plugin", 1) == 1) {
                    downloadTask.getDownloadInfo().putExtra("executor_group", 3);
                }
                int executorGroup = downloadTask.getDownloadInfo().getExecutorGroup();
                if (executorGroup != 3) {
                    if (executorGroup == 4) {
                        executorService = DownloadComponentManager.getSecondaryExecutor();
                    }
                } else {
                    executorService = DownloadComponentManager.getPrimaryExecutor();
                }
            }
            if (executorService != null) {
                // submit keeps the Future so that removeFromExecutor can later cancel it with
                // interruption; execute keeps no handle.
                if (DownloadSettings.getSettings(task.getTaskId()).getBoolean("pause_with_interrupt", false)) {
                    task.setFuture(executorService.submit(task));
                } else {
                    executorService.execute(task);
                }
            } else {
                // A missing executor is reported as error 1003 with the task's current status, and
                // the runnable stays registered in the map.
                TaskReporter.reportError(downloadTask.getRetryPolicy(), downloadTask.getDownloadInfo(),
                        new BaseException(1003, "execute failed cpu thread executor service is null"),
                        downloadTask.getDownloadInfo() != null ? downloadTask.getDownloadInfo().getStatus() : 0);
            }
        } catch (Exception e) {
            if (downloadTask != null) {
                TaskReporter.reportError(downloadTask.getRetryPolicy(), downloadTask.getDownloadInfo(),
                        new BaseException(1003, DownloadUtils.buildErrorMessage(e, "DownloadThreadPoolExecute")),
                        downloadTask.getDownloadInfo() != null ? downloadTask.getDownloadInfo().getStatus() : 0);
            }
            e.printStackTrace();
        } catch (OutOfMemoryError oomError) {
            if (downloadTask != null) {
                TaskReporter.reportError(downloadTask.getRetryPolicy(), downloadTask.getDownloadInfo(),
                        new BaseException(1003, "execute OOM"),
                        downloadTask.getDownloadInfo() != null ? downloadTask.getDownloadInfo().getStatus() : 0);
            }
            oomError.printStackTrace();
        }
    }

    public boolean isTaskPaused(int taskId) {
        synchronized (DownloadTaskScheduler.class) {
            // An empty map or an unknown id gives false.
            if (tasks != null && tasks.size() > 0) {
                DownloadRunnable task = tasks.get(taskId);
                return task != null && task.isPaused();
            }
            return false;
        }
    }

    public DownloadRunnable removeTaskById(int taskId) {
        synchronized (DownloadTaskScheduler.class) {
            // Because the prune runs first, only a runnable that reports paused can still be found
            // here; any other id returns null. On a hit, prepareRemoval runs before the runnable
            // is pulled from its executor and the map.
            removeFinishedTasks();
            DownloadRunnable task = tasks.get(taskId);
            if (task != null) {
                task.prepareRemoval();
                removeFromExecutor(task);
                tasks.remove(taskId);
                return task;
            }
            return null;
        }
    }

    public void removeTask(DownloadRunnable downloadTask) {
        if (downloadTask == null) {
            return;
        }

        synchronized (DownloadTaskScheduler.class) {
            try {

                // With flag bit 524288 set, removal matches this exact runnable by identity
                // through indexOfValue, so a newer runnable registered under the same id is kept;
                // otherwise whatever runnable holds the id is removed.
                if (FlagUtils.hasFlag(524288)) {
                    int index = tasks.indexOfValue(downloadTask);
                    if (index >= 0) {
                        tasks.removeAt(index);
                    }
                } else {
                    tasks.remove(downloadTask.getTaskId());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


    public void pauseTask(int taskId) {
        synchronized (DownloadTaskScheduler.class) {
            // After the prune, pause, executor removal and map removal apply only to a runnable
            // that reported paused; an unknown id does nothing.
            removeFinishedTasks();
            DownloadRunnable task = tasks.get(taskId);
            if (task != null) {
                task.pause();
                removeFromExecutor(task);
                tasks.remove(taskId);
            }
        }
    }
}
