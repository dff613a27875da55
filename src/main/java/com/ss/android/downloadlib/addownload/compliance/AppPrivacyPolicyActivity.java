package com.ss.android.downloadlib.addownload.compliance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.ss.android.downloadlib.DownloadConfigurator;

/** The privacy policy page of an ad app: its name and developer, as the cached app info gives them. */
public class AppPrivacyPolicyActivity extends Activity {
    public static void start(Activity activity, long appInfoId) {
        activity.startActivity(new Intent(activity, AppPrivacyPolicyActivity.class).putExtra("app_info_id", appInfoId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DownloadConfigurator.AppInfoModel info = AppInfoCache.getInstance().findById(getIntent().getLongExtra("app_info_id", 0L));
        TextView text = new TextView(this);
        text.setText(info == null ? "" : info.appName + "\n" + info.developerName);
        setContentView(text);
    }
}
