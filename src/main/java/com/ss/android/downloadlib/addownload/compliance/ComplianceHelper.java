package com.ss.android.downloadlib.addownload.compliance;

import android.app.Activity;

import com.ss.android.downloadlib.DownloadTaskManager;
import com.ss.android.downloadlib.clean.DownloadClickHandler;
import com.ss.android.downloadlib.clean.ModelManager;

import java.lang.ref.WeakReference;

import download.model.TaskInfo;

/** Links the compliance screens to the download they stand before. */
public class ComplianceHelper {
    private static final ComplianceHelper INSTANCE = new ComplianceHelper();
    private WeakReference<Activity> activity;

    public static ComplianceHelper getInstance() {
        return INSTANCE;
    }

    /** The screen the compliance pages were opened from; a download started there finishes it. */
    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public Activity getActivity() {
        return activity == null ? null : activity.get();
    }

    /** Starts the download of the ad, through the click handler bound to it. */
    public void startDownload(long adId) {
        TaskInfo info = ModelManager.getInstance().getTaskInfo(adId);
        DownloadClickHandler handler = info == null ? null : DownloadTaskManager.getInstance().getDownloadTask(info.getName());
        if (handler != null) {
            handler.startDownloadWithPermission(false);
        }
    }
}
