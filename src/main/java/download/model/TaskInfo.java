/*
 * Describes a download task: id, URL, paths, priority, headers, state flags, timestamps, retry
 * settings and extra JSON, with Token, Stream and FileRecord objects for resume control, flags and
 * download parameters. Each default method only forwards to one base getter, so an implementation
 * supplies the base getters and gets the second names with them.
 */
package download.model;

import download.task.FileRecord;
import download.task.Token;
import downloader.aidl.depend.Stream;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface TaskInfo {
    int getId();

    String getUrl();

    String getPath();

    int getPriority();

    Token getResumeController();

    Stream getFlags();

    boolean isWifiOnly();

    boolean isResumable();

    List<String> getHeaders();

    JSONObject getExtraJson();

    int getRetryLimit();

    TaskInfo withName(String name);

    String getName();

    List<String> getTags();

    String getMimeType();

    long getTotalBytes();

    String getDescription();

    long getCreatedTime();

    long getUpdatedTime();

    String getFolder();

    String getFileName();

    Map<String, String> getRequestHeaders();

    boolean isCompleted();

    boolean isPaused();

    boolean isCancelled();

    String getEtag();

    String getCookie();

    JSONObject getExtraInfo();

    boolean isIgnored();

    int getRetryCount();

    String getUserAgent();

    boolean isAutoRetry();

    String getTempPath();

    String getBaseUrl();

    String getSavedName();

    FileRecord getDownloadParams();

    // The ad names DownloadModel and the click handler read, on the getters MediaRequest.Builder
    // fills for them (DownloadModel.toAdEvent2 sets each through its builder setter).
    default long getExtValue() {
        // Because this only forwards, overriding getUpdatedTime changes this value too: an updated
        // time of 1000 reads here as 1000.
        return getUpdatedTime();
    }

    default String getLogExtra() {
        return getTempPath();
    }

    default String getPackageName() {
        return getBaseUrl();
    }

    default JSONObject getExtras() {
        return getExtraJson();
    }

    /**
     * A task whose isAutoRetry returns true therefore counts as an ad.
     */
    default boolean isAd() {
        return isAutoRetry();
    }

    /**
     * Shares the retry count, so a task retried under a count of 3 reports version code 3.
     */
    default int getVersionCode() {
        return getRetryCount();
    }

    default String getVersionName() {
        return getUserAgent();
    }

    /**
     * Reads getName, not getUrl.
     */
    default String getDownloadUrl() {
        return getName();
    }

    /**
     * Reuses priority, so changing a task's priority also changes its model type.
     */
    default int getModelType() {
        return getPriority();
    }

    default String getAppName() {
        return getFolder();
    }

    default String getAppIcon() {
        return getSavedName();
    }

    /** The deep link: open URL as the record's file name, web URL as its path. */
    default FileRecord getDeepLink() {
        return getDownloadParams();
    }

    /**
     * Forwards to isResumable, so a non-resumable task reports patch apply as not handled.
     */
    default boolean isPatchApplyHandled() {
        return isResumable();
    }
}
