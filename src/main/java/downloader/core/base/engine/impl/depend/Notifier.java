/*
 * Declares how a task's notification is shown, whether notification permission holds, and which
 * channel it uses.
 */
package downloader.core.base.engine.impl.depend;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** Shows a task's notification. */
public interface Notifier {
    void onNotify(int id, DownloadInfo info, String title, String body);

    boolean checkPermission(boolean force);

    String getChannelId();
}
