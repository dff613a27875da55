/*
 * Starts a task from its info, event and flags.
 */
package download.callback;

import download.model.AdEvent;
import download.model.DownloadFlags;
import download.model.TaskInfo;

public interface TaskStarter {
    void start(TaskInfo info, AdEvent event, DownloadFlags flags);
}
