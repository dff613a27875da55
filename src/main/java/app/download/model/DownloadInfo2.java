/*
 * Read-only view of one download: its URL, ids, package, open URL, ad flag, event tags, JSON
 * extras and settings, plus three nested views (TaskInfo, AdEvent, DownloadFlags). DownloadModel
 * implements it and builds the nested views from its own fields.
 */
package app.download.model;

import download.model.AdEvent;
import download.model.DownloadFlags;
import download.model.TaskInfo;

import java.util.List;

import org.json.JSONObject;

public interface DownloadInfo2 {
    String getDownloadUrl();

    long getId();

    boolean isAd();

    String getLogExtra();

    String getPackageName();

    String getOpenUrl();

    JSONObject getExtras();

    int getFunnelType();

    String getEventRefer();

    String getEventTag();

    JSONObject getDownloadSettings();

    long getExtValue();

    boolean isV3Event();

    List<String> getClickTrackUrls();

    Object getExtraObject();

    JSONObject getDownloadParams();

    boolean isEnableNewActivity();

    JSONObject getEventExtras();

    int getDownloadId();

    TaskInfo getTaskInfo();

    AdEvent getAdEvent();

    DownloadFlags getDownloadFlags();
}
