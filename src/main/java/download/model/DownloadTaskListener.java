/*
 * Extends DownloadListener with updates that carry the library's DownloadInfo.
 */
package download.model;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

public interface DownloadTaskListener extends DownloadListener {


    void onTaskUpdate(DownloadInfo downloadInfo);
}
