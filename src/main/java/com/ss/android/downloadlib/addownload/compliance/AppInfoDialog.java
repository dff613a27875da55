/*
 * Dialog that shows an app entry's name, version, developer and icon, with links to the detail and
 * privacy pages plus give-up and download controls. The constructor reads the entry from
 * AppInfoCache once. onCreate dismisses at once when there is none; otherwise it sets up the
 * window, binds views and reports the show event. Every dismiss also finishes the host activity
 * passed to the constructor. The detail and privacy links store that host in ComplianceHelper so
 * those pages can close it later.
 */
package com.ss.android.downloadlib.addownload.compliance;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ss.android.downloadlib.clean.AppContextHolder;
import com.ss.android.downloadlib.DownloadConfigurator.AppInfoModel;
import com.ss.android.downloadlib.utils.DownloadUtils;
import com.ss.android.downloadlib.R;
import com.ss.android.downloadlib.guide.install.ClipImageView;
import com.ss.android.socialbase.appdownloader.AppDownloadUtils;

public class AppInfoDialog extends Dialog {

    private final long appInfoId;
    private Activity activity;
    private TextView nameView;
    private TextView versionView;
    private TextView developerView;
    private TextView detailView;
    private TextView privacyView;
    private TextView giveUpView;
    private ClipImageView iconView;
    private LinearLayout downloadView;
    private final AppInfoModel appInfo;
    private long trackingId;

    public AppInfoDialog(@NonNull Activity context, long appInfoId) {
        super(context);
        activity = context;
        this.appInfoId = appInfoId;
        // The lookup runs only here; an entry cached after construction is not seen, and a null
        // result is handled in onCreate.
        this.appInfo = AppInfoCache.getInstance().get(appInfoId);
    }

    private void bindViews() {
        nameView = (TextView) findViewById(R.id.tv_app_name);
        versionView = (TextView) findViewById(R.id.tv_app_version);
        developerView = (TextView) findViewById(R.id.tv_app_developer);
        detailView = (TextView) findViewById(R.id.tv_app_detail);
        privacyView = (TextView) findViewById(R.id.tv_app_privacy);
        giveUpView = (TextView) findViewById(R.id.tv_give_up);
        iconView = (ClipImageView) findViewById(R.id.iv_app_icon);
        downloadView = (LinearLayout) findViewById(R.id.ll_download);

        // Empty fields show a placeholder text instead of a blank line.
        nameView.setText(DownloadUtils.defaultIfEmpty(appInfo.appName, "--"));
        versionView.setText("版本号：" + DownloadUtils.defaultIfEmpty(appInfo.versionName, "--"));
        developerView.setText("开发者：" + DownloadUtils.defaultIfEmpty(appInfo.developerName, "应用信息正在完善中"));
        // An 8 dp corner radius is turned into pixels with the application context before clipping
        // the icon.
        iconView.setRoundRadius(DownloadUtils.dp2px(AppContextHolder.getContext(), 8.0f));
        // The grey background stays visible until a bitmap arrives, and stays if none ever does.
        iconView.setBackgroundColor(Color.parseColor("#EBEBEB"));
        AppIconLoader.getInstance().loadIcon(appInfoId, new AppIconLoader.IconCallback() {
            @Override
            public void onIconLoaded(Bitmap bitmap) {
                if (bitmap != null) {
                    iconView.setImageBitmap(bitmap);
                } else {
                    // A null bitmap reports error 8 with the adId; trackingId is already set
                    // because onCreate assigns it before bindViews.
                    ComplianceEventReporter.reportError(8, trackingId);
                }
            }
        });
        detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the host so a download click on the detail page can finish it along with
                // that page.
                ComplianceHelper.getInstance().setActivity(activity);
                AppDetailInfoActivity.start(activity, appInfoId);
                ComplianceEventReporter.reportEvent("lp_app_dialog_click_detail", trackingId);
            }
        });
        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComplianceHelper.getInstance().setActivity(activity);
                AppPrivacyPolicyActivity.start(activity, appInfoId);
                ComplianceEventReporter.reportEvent("lp_app_dialog_click_privacy", trackingId);
            }
        });
        giveUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() also finishes the host activity, so giving up closes both.
                dismiss();
                ComplianceEventReporter.reportEvent("lp_app_dialog_click_giveup", trackingId);
            }
        });
        downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComplianceEventReporter.reportEvent("lp_app_dialog_click_download", trackingId);
                ComplianceHelper.getInstance().startDownload(trackingId);
                // Dismissing after the download request closes the dialog and its host activity.
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        AppDownloadUtils.finishActivity(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (appInfo == null) {
            // With no cached entry, nothing is inflated or reported, and the host activity is
            // finished straight away.
            dismiss();
            return;
        }
        // Must precede setContentView, which is why the window setup comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ttdownloader_dialog_appinfo);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.ttdownloader_bg_transparent);
        }
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Set before bindViews and the show report, since the click handlers, icon callback and
        // reports all read trackingId.
        trackingId = appInfo.adId;
        bindViews();
        ComplianceEventReporter.reportShowEvent("lp_app_dialog_show", trackingId);
        // Back press or a touch outside cancels the dialog (both enabled above) and reports a
        // cancel event.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ComplianceEventReporter.reportEvent("lp_app_dialog_cancel", trackingId);
            }
        });
    }
}
