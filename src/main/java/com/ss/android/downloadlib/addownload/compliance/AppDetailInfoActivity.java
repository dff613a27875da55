/*
 * Shows the permission list of one app entry taken from AppInfoCache, with a back control and a
 * download control. onCreate sets the layout, then loadAppInfo copies the entry's adId and
 * permission list into fields, or finishes the page when no entry is cached. initViews runs only
 * if the page is still alive. Both ways of leaving (back control and system back) report the same
 * close event with trackingId. Download asks ComplianceHelper to start the download, then finishes
 * this page and the activity ComplianceHelper holds.
 */
package com.ss.android.downloadlib.addownload.compliance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ss.android.downloadlib.DownloadConfigurator;
import com.ss.android.downloadlib.R;
import com.ss.android.socialbase.appdownloader.AppDownloadUtils;

import java.util.List;

public class AppDetailInfoActivity extends Activity {

    private ImageView backButton;
    private RecyclerView permissionList;
    private LinearLayout downloadLayout;
    private TextView emptyView;
    private long appInfoId;
    private long trackingId;
    private List<Pair<String, String>> permissionInfos;

    /**
     * Reads the entry for this id from AppInfoCache, and closes the page when the cache holds
     * none; a missing "app_info_id" extra reads as 0.
     */
    private void loadAppInfo() {
        appInfoId = getIntent().getLongExtra("app_info_id", 0L);
        final DownloadConfigurator.AppInfoModel appInfo = AppInfoCache.getInstance().findById(appInfoId);
        if (appInfo == null) {
            finish();
            return;
        }
        // trackingId is the entry's adId, not appInfoId; every event report and the download
        // request use it.
        trackingId = appInfo.adId;
        permissionInfos = appInfo.permissions;
    }

    public static void start(Activity activity, long appInfoId) {
        Intent intent = new Intent(activity, AppDetailInfoActivity.class);
        intent.putExtra("app_info_id", appInfoId);
        activity.startActivity(intent);
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_detail_back);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        permissionList = (RecyclerView) findViewById(R.id.permission_list);
        // Needs a non-null permission list; an empty list hides the RecyclerView and shows the
        // empty text, so no adapter is ever set.
        if (permissionInfos.isEmpty()) {
            permissionList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            permissionList.setLayoutManager(layoutManager);
            permissionList.setAdapter(new PermissionAdapter());
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComplianceEventReporter.reportEvent("lp_app_detail_click_close", trackingId);
                finish();
            }
        });
        downloadLayout = (LinearLayout) findViewById(R.id.ll_download);
        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComplianceEventReporter.reportEvent("lp_app_detail_click_download", trackingId);
                ComplianceHelper.getInstance().startDownload(trackingId);
                // Besides this page, the activity stored in ComplianceHelper is finished;
                // AppInfoDialog stores its host activity there before opening this page, so the
                // dialog's host closes too.
                AppDownloadUtils.finishActivity(AppDetailInfoActivity.this);
                AppDownloadUtils.finishActivity(ComplianceHelper.getInstance().getActivity());
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Reports the same event as the back control, so both exits are counted alike.
        ComplianceEventReporter.reportEvent("lp_app_detail_click_close", trackingId);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ttdownloader_activity_app_detail_info);
        loadAppInfo();
        // loadAppInfo may already have called finish(), leaving permissionInfos unset; initViews
        // would read it, so it is skipped then.
        if (!isFinishing()) {
            initViews();
        }
    }

    /**
     * One row per permission pair; getItemCount and onBindViewHolder read the activity's
     * permissionInfos field directly rather than a copy.
     */
    private class PermissionAdapter extends RecyclerView.Adapter<PermissionHolder> {

        @Override
        public PermissionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is a plain TextView built in code, as wide as the list and as tall as its
            // text, with no layout inflated.
            TextView itemView = new TextView(parent.getContext());
            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new PermissionHolder(itemView);
        }

        @Override
        public void onBindViewHolder(PermissionHolder holder, int position) {
            Pair<String, String> permission = permissionInfos.get(position);
            // Two lines per row: a pair ("A", "B") shows "A", then "B" below it.
            holder.textView.setText(permission.first + "\n" + permission.second);
        }

        @Override
        public int getItemCount() {
            return permissionInfos.size();
        }
    }

    private static class PermissionHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        PermissionHolder(TextView itemView) {
            super(itemView);
            textView = itemView;
        }
    }
}
