/*
 * When a settings switch is on, deletes a failed download's file and its task record, then shows a
 * failure dialog on the main thread and tells the task's listeners it is paused. The single
 * instance is created lazily with double-checked locking, and its main-looper handler is created
 * on first use.
 */
package com.ss.android.downloadlib.clean;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ss.android.downloadlib.DownloadTaskManager;
import com.ss.android.socialbase.downloader.downloader.DownloadServiceHolder;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.io.File;

import org.json.JSONObject;

/**
 * @desc 删除无效的文件
 */
public class InvalidFileCleaner {

    /**
     * volatile so that double-checked locking publishes a fully built instance.
     */
    private static volatile InvalidFileCleaner instance;

    /**
     * Created on the first handleDownloadFailure call and bound to the main looper.
     */
    private Handler handler = null;

    public static InvalidFileCleaner getInstance() {
        if (instance == null) {
            synchronized (InvalidFileCleaner.class) {
                if (instance == null) {
                    instance = new InvalidFileCleaner();
                }
            }
        }
        return instance;
    }

    /**
     * Order: check the switch and a null info, delete the file, delete the task by id, then post
     * the user notice and listener update.
     */
    public void handleDownloadFailure(final Context context, final DownloadInfo downloadInfo) {
        if (!isForbidInvalidFileInstall()) {
            return;
        }
        if (downloadInfo == null) {
            return;
        }

        try {
            // Failures here are caught so the task deletion and the notice still happen.
            File downloadFile = new File(downloadInfo.getSavePath(), downloadInfo.getName());
            if (downloadFile.isFile() && downloadFile.exists()) {
                downloadFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // The URL is read before the download entry is deleted; the posted task later uses it to
        // find the click handler.
        final String taskName = downloadInfo.getUrl();
        DownloadServiceHolder.getInstance(context).deleteDownload(downloadInfo.getId());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppContextHolder.getDialogManager().showDialog(3, AppContextHolder.getContext(), null, "下载失败，请重试！", null, 0);
                DownloadClickHandler taskHandler = DownloadTaskManager.getInstance().getDownloadTask(taskName);
                // Listeners are notified only if a click handler is still registered for that URL.
                if (taskHandler != null) {
                    taskHandler.notifyListenersPaused();
                }
            }
        });
    }

    public boolean isForbidInvalidFileInstall() {
        JSONObject jsonObject = AppContextHolder.getSettings();
        // Only an exact value of 1 turns the switch on; a missing key defaults to 0, which leaves
        // it off.
        int forbidInvalidFileInstallSwitchValue = jsonObject.optInt("forbid_invalidte_download_file_install", 0);
        return forbidInvalidFileInstallSwitchValue == 1;
    }
}
