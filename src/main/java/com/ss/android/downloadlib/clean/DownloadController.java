package com.ss.android.downloadlib.clean;

import android.content.Context;

import download.callback.FlagSetter;
import download.callback.TaskStarter;
import download.model.AdEvent;
import download.model.DownloadFlags;
import download.model.DownloadListener;
import download.model.TaskInfo;

/** One ad download as DownloadTaskManager drives it: bound to a UI, configured, then clicked. */
public interface DownloadController {
    DownloadController attachContext(Context context);

    DownloadController addListener(int hashCode, DownloadListener listener);

    DownloadController attachModelFast(TaskInfo info);

    DownloadController setDownloadId(long downloadId);

    DownloadController attachModel(AdEvent event);

    DownloadController attachEventListener(DownloadFlags flags);

    DownloadController setItemClickListener(TaskStarter listener);

    DownloadController setButtonClickListener(FlagSetter listener);

    void onBind();

    /** True once no listener is left and the controller is unbound. */
    boolean onUnbind(int hashCode);

    boolean isBound();

    long getUnbindTime();

    void pauseDownload();

    /** 1 an item click, 2 a button click. */
    void handleDownload(int clickType);

    void stopDownloadAction(boolean isSdkStop);
}
