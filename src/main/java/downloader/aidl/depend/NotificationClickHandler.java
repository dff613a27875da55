/*
 * Plain, non-Binder version of NotificationClickCallback: the same three click methods, each
 * returning a boolean, with no RemoteException.
 */
package downloader.aidl.depend;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

public interface NotificationClickHandler {
    /**
     * 点击打开
     */
    boolean onClickOpen(DownloadInfo downloadInfo);

    /**
     * 点击继续下载
     */
    boolean onClickRetry(DownloadInfo downloadInfo);

    /**
     * 点击删除
     */
    boolean onClickDelete(DownloadInfo downloadInfo);
}
