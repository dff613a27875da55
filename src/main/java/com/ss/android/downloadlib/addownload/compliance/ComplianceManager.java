package com.ss.android.downloadlib.addownload.compliance;

import com.ss.android.downloadlib.activity.TTDelegateActivity;
import com.ss.android.downloadlib.clean.DownloadBundle;

import download.model.TaskInfo;

/** Shows an ad app's information (compliance dialog) before its download when the app's info is cached. */
public class ComplianceManager {
    private static final ComplianceManager INSTANCE = new ComplianceManager();

    public static ComplianceManager getInstance() {
        return INSTANCE;
    }

    /** Required when AppInfoCache holds the info of the ad (its id). */
    public boolean isComplianceRequired(TaskInfo info) {
        return info != null && AppInfoCache.getInstance().findById(info.getTotalBytes()) != null;
    }

    /** Opens the dialog; its download button starts the download. True when it was opened. */
    public boolean showCompliance(DownloadBundle bundle) {
        if (bundle == null || !isComplianceRequired(bundle.taskInfo)) {
            return false;
        }
        TTDelegateActivity.showAppInfo(bundle.downloadId);
        return true;
    }
}
