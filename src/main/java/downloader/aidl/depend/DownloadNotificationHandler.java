/*
 * Turns download lifecycle callbacks into notification updates; all but onPrepared first call the
 * parent DelayedDownloadListener handler. Each callback maps to an event id: -3 pause, -2 cancel,
 * -1 error, 1 success, 2 start, 11 prepared. That id goes through notifyDownloadEvent, which looks
 * up the task's NotificationHandler in DownloadNotificationManager by download id. If none is
 * found it falls back to createNotification, then copies the byte counts and fires onEvent.
 * onWaiting instead goes to notifyCompleted for progress. onSuccess first registers or refreshes
 * the handler through updateNotification. Subclasses supply only createNotification.
 */
package downloader.aidl.depend;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.notification.NotificationHandler;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationManager;

public abstract class DownloadNotificationHandler extends DelayedDownloadListener implements ChunkListener {
    /**
     * 下载任务的通知处理方法
     * 根据事件类型取得（或创建）对应的通知并交给它处理，事件 4 不处理
     *
     * @param notifyEventId 通知事件的ID
     * @param downloadInfo  下载任务的相关信息
     * @param e             下载过程中可能发生的异常
     * @param isDelay       交给通知处理时附带的标志
     */
    private void notifyDownloadEvent(int notifyEventId, DownloadInfo downloadInfo, BaseException e, boolean isDelay) {
        if (downloadInfo == null) {
            return;
        }
        // Nothing happens unless isNotificationEnabled() is true.
        if (!downloadInfo.isNotificationEnabled()) {
            return;
        }

        // Event 4 is dropped here. onWaiting (progress) uses notifyCompleted instead, which checks
        // getStatus() == 4.
        if (notifyEventId != 4) {
            NotificationHandler downloadNotification = DownloadNotificationManager.getInstance().get(downloadInfo.getId());
            // An instance created here serves this call only. Unlike in updateNotification, it is
            // not handed to DownloadNotificationManager.
            if (downloadNotification == null) {
                downloadNotification = createNotification();
            }

            // Byte counts are copied before onEvent, so the handler holds the counts this
            // DownloadInfo has at the moment of the call.
            downloadNotification.setTotalBytes(downloadInfo.getTotalBytes());
            downloadNotification.setCurBytes(downloadInfo.getCurBytes());

            downloadNotification.onEvent(notifyEventId, e, isDelay);
        }
    }


    /**
     * 更新下载通知信息
     *
     * @param downloadInfo 下载信息
     */
    private void updateNotification(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return;
        }

        if (!downloadInfo.isNotificationEnabled()) {
            return;
        }

        // The lookup is keyed by download id, so a registered handler is reused across callbacks
        // for the same task.
        NotificationHandler downloadNotification = DownloadNotificationManager.getInstance().get(downloadInfo.getId());
        if (downloadNotification == null) {
            // 如果没有找到通知实例，则创建新的通知实例
            downloadNotification = createNotification();

            // 将新创建的通知实例添加到通知管理器中
            DownloadNotificationManager.getInstance().add(downloadNotification);
        } else {
            // 如果找到通知实例，则把下载信息交给它
            downloadNotification.updateInfo(downloadInfo);
        }
    }


    /**
     * 处理状态为 4 的下载任务的通知
     *
     * @param downloadInfo 下载任务的详细信息
     */
    private void notifyCompleted(DownloadInfo downloadInfo) {
        if (downloadInfo != null && downloadInfo.isNotificationEnabled()) {
            if (downloadInfo.getStatus() == 4) {
                NotificationHandler downloadNotification = DownloadNotificationManager.getInstance().get(downloadInfo.getId());

                // 如果通知实例不存在，则创建新的通知实例
                if (downloadNotification == null) {
                    downloadNotification = createNotification();
                }

                // Passes current then total bytes, for example 300 and 1200. As in
                // notifyDownloadEvent, a newly created instance serves this call only and is not
                // added to the manager.
                downloadNotification.updateProgress(downloadInfo.getCurBytes(), downloadInfo.getTotalBytes());
            }
        }
    }


    /**
     * Factory used whenever the manager holds no NotificationHandler for a download id.
     * updateNotification registers what it returns; the other paths use it once.
     */
    protected abstract NotificationHandler createNotification();

    @Override
    public void onWaiting(DownloadInfo downloadInfo) {
        super.onWaiting(downloadInfo);

        notifyCompleted(downloadInfo);
    }

    @Override
    public void onPause(DownloadInfo downloadInfo) {
        super.onPause(downloadInfo);

        // Event ids are fixed per callback. notifyDownloadEvent filters out only 4, so each of
        // these reaches onEvent when notifications are enabled.
        notifyDownloadEvent(-3, downloadInfo, null, false);
    }


    @Override
    public void onCancel(DownloadInfo downloadInfo) {
        super.onCancel(downloadInfo);

        notifyDownloadEvent(-2, downloadInfo, null, false);
    }

    @Override
    public void onError(DownloadInfo downloadInfo, BaseException e) {
        super.onError(downloadInfo, e);

        notifyDownloadEvent(-1, downloadInfo, e, false);
    }

    @Override
    public void onSuccess(DownloadInfo downloadInfo) {
        super.onSuccess(downloadInfo);

        // Runs before the event, so any instance created and handed to DownloadNotificationManager exists before
        // notifyDownloadEvent looks one up.
        updateNotification(downloadInfo);

        // Success and prepared events pass isDelay true; pause, cancel, error and start pass
        // false.
        notifyDownloadEvent(1, downloadInfo, null, true);
    }

    @Override
    public void onStart(DownloadInfo downloadInfo) {
        super.onStart(downloadInfo);

        notifyDownloadEvent(2, downloadInfo, null, false);
    }

    @Override
    public void onPrepared(DownloadInfo downloadInfo) {
        notifyDownloadEvent(11, downloadInfo, null, true);
    }
}
