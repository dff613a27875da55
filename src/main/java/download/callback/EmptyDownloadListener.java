/*
 * Gives every DownloadListener callback an empty body, so a subclass overrides only the events it
 * needs and inherits no-ops for the rest.
 */
package download.callback;

import download.task.DownloadSnapshot;
import download.model.DownloadFlags;
import download.model.DownloadListener;
import download.model.TaskInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Not abstract, so it can be passed as is wherever a listener is required but no event matters.
 */
public class EmptyDownloadListener implements DownloadListener {
    @Override
    public void onStart() {

    }

    @Override
    public void onPrepare(@NonNull TaskInfo info, @Nullable DownloadFlags flags) {

    }

    @Override
    public void onProgress(DownloadSnapshot info) {

    }

    @Override
    public void onProgressStep(DownloadSnapshot info, int step) {

    }

    @Override
    public void onPause(DownloadSnapshot info) {

    }

    @Override
    public void onRetry(DownloadSnapshot info, int retry) {

    }

    @Override
    public void onCancel(DownloadSnapshot info) {

    }


}
