package com.ss.android.downloadlib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.download.model.DownloadModel;

import com.ss.android.downloadlib.addownload.compliance.AppInfoDialog;
import com.ss.android.downloadlib.clean.AppContextHolder;
import com.ss.android.downloadlib.guide.install.InstallGuideCallback;

/**
 * A see-through activity that hosts the library's dialogs outside the host's screens; the dialog
 * finishes it when it closes.
 */
public class TTDelegateActivity extends Activity {
    private static final String EXTRA_APP_INFO_ID = "app_info_id";

    /** Shows the compliance dialog of the app info cached under appInfoId. */
    public static void showAppInfo(long appInfoId) {
        Context context = AppContextHolder.getContext();
        context.startActivity(new Intent(context, TTDelegateActivity.class).putExtra(EXTRA_APP_INFO_ID, appInfoId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Would host the ad SDK's install guide, which is not part of this build: the install goes on. */
    public static void launch(DownloadModel model, InstallGuideCallback callback) {
        callback.onComplete();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AppInfoDialog(this, getIntent().getLongExtra(EXTRA_APP_INFO_ID, 0L)).show();
    }
}
