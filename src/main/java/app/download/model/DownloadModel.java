package app.download.model;

import download.model.AdEvent;
import download.model.DownloadFlags;
import download.model.TaskInfo;
import download.task.FileRecord;
import app.util.json.JsonUtils;
import app.model.MediaRequest;
import app.model.PlayerSettingsImpl;
import app.model.ResourceInfo;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class DownloadModel implements DownloadInfo2 {
    private long jumpInstallTime;
    private int lastFailedResumeCount;
    private long cancelInstallTime;
    private int lastFailedErrCode;
    private String lastFailedErrMsg;
    private long clickDownloadSize;
    private boolean installAfterCleanSpace;
    private int scene;
    private long clickDownloadTime;
    private boolean pendingDialog;
    private String downloadFinishReason;
    private boolean isDeepLink;
    /**
     * Marked transient and left out of toJson, so a model rebuilt through fromJson always starts
     * with this false.
     */
    private transient boolean isClickStarted;
    private boolean isInstalledOnce;
    private boolean isMarketInstall;
    private boolean isPatchApplied;
    private boolean isWebMode;
    private boolean isComplianceShown;
    private boolean isFirstDownload;
    /**
     * Starts at 1 for models built in code. fromJson reads it with optInt and no fallback, so a
     * record missing mDownloadStatus comes back as 0.
     */
    private int downloadStatus = 1;
    /**
     * Defaults to true only until fromJson runs. optBoolean yields false when mIsAd is absent, so
     * a record without that key loads as not an ad.
     */
    private boolean isAd = true;
    private boolean enableBackDialog = false;
    private int downloadFailedTimes = 0;
    private int clickPauseTimes = 0;
    private boolean isUpdateDownload = false;
    private boolean isPatchApplyHandled = false;
    /**
     * Persisted as the integer 1 or 0 under enable_new_activity rather than as a JSON boolean.
     */
    private boolean enableNewActivity = true;
    /**
     * Kept in an AtomicBoolean so threads see a single atomic value. Unlike the plain fields it is
     * public and final, and toJson and fromJson carry its current value.
     */
    public final AtomicBoolean hasSendInstallFinish = new AtomicBoolean(false);
    public final AtomicBoolean hasSendDownloadFailedFinally = new AtomicBoolean(false);
    /**
     * fromJson passes 1 as the optInt fallback, so a record without funnelType keeps this same
     * starting value.
     */
    private int funnelType = 1;
    private boolean enableShowComplianceDialog = true;
    /**
     * Starts at -1 and is neither written by toJson nor read by fromJson, so a reloaded model
     * reports -1 until setLastPauseTime is called.
     */
    private long lastPauseTime = -1;
    private long id;
    private long extValue;
    private String logExtra;
    private String packageName;
    private JSONObject extras;
    private int versionCode;
    private String versionName;
    private String downloadUrl;
    private String openUrl;
    private String webUrl;
    private int modelType;
    private String appName;
    private String appIcon;
    private String mimeType;
    private String eventTag;
    private String eventRefer;
    private boolean isV3Event;
    private int linkMode;
    private int downloadMode;
    private boolean cardAutoDownload;
    private int downloadId;
    /**
     * Set only with positive values through setTimeStamp, or from the clock in the public
     * constructor. getRecentDownloadResumeTime and toJson fall back to it.
     */
    private long timeStamp;
    /**
     * Zero means unset; getRecentDownloadResumeTime and toJson then substitute timeStamp.
     */
    private long recentDownloadResumeTime;

    /**
     * Leaves every field at its declared default. Only fromJson uses it, and it then overwrites
     * the persisted fields.
     */
    private DownloadModel() {
    }

    /**
     * Rebuilds a model from an object in the shape toJson produces. Each key is read with the opt
     * or JsonUtils readers, so a missing key yields a default instead of an exception. For the
     * plain optString reads, a missing key gives an empty string, not null.
     */
    public static DownloadModel fromJson(JSONObject jSONObject) {
        // A null input gives a null model rather than an empty one, so callers have to check the
        // result.
        if (jSONObject == null) {
            return null;
        }
        DownloadModel downloadModel = new DownloadModel();
        // All scalar fields share one try block. If any read throws, the fields after it keep
        // their declared defaults while those already set stay, and the exception is only printed.
        try {
            downloadModel.setId(JsonUtils.getLong(jSONObject, "mId"));
            downloadModel.setExtValue(JsonUtils.getLong(jSONObject, "mExtValue"));
            downloadModel.setLogExtra(jSONObject.optString("mLogExtra"));
            downloadModel.setDownloadStatus(jSONObject.optInt("mDownloadStatus"));
            downloadModel.setPackageName(jSONObject.optString("mPackageName"));
            downloadModel.setAd(jSONObject.optBoolean("mIsAd"));
            // setTimeStamp ignores values that are not positive, so with a missing or zero
            // mTimeStamp the field stays 0 from the private constructor.
            downloadModel.setTimeStamp(JsonUtils.getLong(jSONObject, "mTimeStamp"));
            downloadModel.setVersionCode(jSONObject.optInt("mVersionCode"));
            downloadModel.setVersionName(jSONObject.optString("mVersionName"));
            downloadModel.setDownloadId(jSONObject.optInt("mDownloadId"));
            downloadModel.setV3Event(jSONObject.optBoolean("mIsV3Event"));
            downloadModel.setScene(jSONObject.optInt("mScene"));
            downloadModel.setEventTag(jSONObject.optString("mEventTag"));
            downloadModel.setEventRefer(jSONObject.optString("mEventRefer"));
            downloadModel.setDownloadUrl(jSONObject.optString("mDownloadUrl"));
            downloadModel.setEnableBackDialog(jSONObject.optBoolean("mEnableBackDialog"));
            // The two sent-flags are restored into the existing AtomicBoolean instances, since
            // those fields are final and cannot be reassigned.
            downloadModel.hasSendInstallFinish.set(jSONObject.optBoolean("hasSendInstallFinish"));
            downloadModel.hasSendDownloadFailedFinally.set(jSONObject.optBoolean("hasSendDownloadFailedFinally"));
            downloadModel.setLastFailedErrCode(jSONObject.optInt("mLastFailedErrCode"));
            downloadModel.setLastFailedErrMsg(jSONObject.optString("mLastFailedErrMsg"));
            downloadModel.setOpenUrl(jSONObject.optString("mOpenUrl"));
            downloadModel.setLinkMode(jSONObject.optInt("mLinkMode"));
            downloadModel.setDownloadMode(jSONObject.optInt("mDownloadMode"));
            downloadModel.setModelType(jSONObject.optInt("mModelType"));
            downloadModel.setAppName(jSONObject.optString("mAppName"));
            downloadModel.setAppIcon(jSONObject.optString("mAppIcon"));
            // Used only as the false branch of the enable_new_activity check at the end of this
            // block.
            boolean defaultValue = false;
            downloadModel.setDownloadFailedTimes(jSONObject.optInt("mDownloadFailedTimes", 0));
            // toJson writes the timeStamp fallback under this key, so a saved model whose resume
            // time was 0 reloads with its creation time as the resume time.
            downloadModel.setRecentDownloadResumeTime(JsonUtils.getLong(jSONObject, "mRecentDownloadResumeTime"));
            downloadModel.setClickPauseTimes(jSONObject.optInt("mClickPauseTimes"));
            downloadModel.setJumpInstallTime(JsonUtils.getLong(jSONObject, "mJumpInstallTime"));
            downloadModel.setCancelInstallTime(JsonUtils.getLong(jSONObject, "mCancelInstallTime"));
            downloadModel.setLastFailedResumeCount(jSONObject.optInt("mLastFailedResumeCount"));
            downloadModel.setDownloadFinishReason(jSONObject.optString("downloadFinishReason"));
            downloadModel.setClickDownloadSize(jSONObject.optLong("clickDownloadSize"));
            downloadModel.setClickDownloadTime(jSONObject.optLong("clickDownloadTime"));
            downloadModel.setUpdateDownload(jSONObject.optBoolean("mIsUpdateDownload"));
            // Read from mOriginMimeType, the key toJson uses for mimeType.
            downloadModel.setMimeType(jSONObject.optString("mOriginMimeType"));
            downloadModel.setPatchApplyHandled(jSONObject.optBoolean("mIsPatchApplyHandled"));
            downloadModel.setInstallAfterCleanSpace(jSONObject.optBoolean("installAfterCleanSpace"));
            downloadModel.setFunnelType(jSONObject.optInt("funnelType", 1));
            downloadModel.setWebUrl(jSONObject.optString("webUrl"));
            // Fallback true keeps enableShowComplianceDialog on when the key is absent, matching
            // its declared default.
            downloadModel.setEnableShowComplianceDialog(jSONObject.optBoolean("enableShowComplianceDialog", true));
            downloadModel.setCardAutoDownload(jSONObject.optBoolean("isAutoDownloadOnCardShow"));
            // Only the integer 1 turns the flag on. 0, any other number or a missing key all give
            // false, even though the field's declared default is true.
            downloadModel.setEnableNewActivity(jSONObject.optInt("enable_new_activity") == 1 ? true : defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Extras are read in their own try block after the others, so a failure among the scalar
        // reads does not lose them. A non-object value under mExtras gives null from
        // optJSONObject.
        try {
            downloadModel.setExtras(jSONObject.optJSONObject("mExtras"));
        } catch (Exception unused) {
            downloadModel.setExtras(null);
        }
        return downloadModel;
    }

    public String getVersionName() {
        return this.versionName;
    }

    // Falls back to the creation time stamp when no resume time was recorded.
    public long getRecentDownloadResumeTime() {
        long j = this.recentDownloadResumeTime;
        return j == 0 ? this.timeStamp : j;
    }

    public long getJumpInstallTime() {
        return this.jumpInstallTime;
    }

    public int getLastFailedResumeCount() {
        return this.lastFailedResumeCount;
    }

    public int getLastFailedErrCode() {
        return this.lastFailedErrCode;
    }

    public int getDownloadStatus() {
        return this.downloadStatus;
    }

    public String getLastFailedErrMsg() {
        return this.lastFailedErrMsg;
    }

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public int getScene() {
        return this.scene;
    }

    public boolean isEnableBackDialog() {
        return this.enableBackDialog;
    }

    public long getLastPauseTime() {
        return this.lastPauseTime;
    }

    public int getLinkMode() {
        return this.linkMode;
    }

    public String getAppName() {
        return this.appName;
    }

    public String getDownloadFinishReason() {
        return this.downloadFinishReason;
    }

    public boolean isDeepLink() {
        return this.isDeepLink;
    }

    public boolean isFirstDownload() {
        return this.isFirstDownload;
    }

    public boolean isInstallAfterCleanSpace() {
        return this.installAfterCleanSpace;
    }

    public long getClickDownloadTime() {
        return this.clickDownloadTime;
    }

    public boolean isClickStarted() {
        return this.isClickStarted;
    }

    public boolean isUpdateDownload() {
        return this.isUpdateDownload;
    }

    public long getClickDownloadSize() {
        return this.clickDownloadSize;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public boolean isPatchApplyHandled() {
        return this.isPatchApplyHandled;
    }

    public boolean isPatchApplied() {
        return this.isPatchApplied;
    }

    public boolean isInstalledOnce() {
        return this.isInstalledOnce;
    }

    public void setDownloadFailedTimes(int i) {
        this.downloadFailedTimes = i;
    }

    public void setLastFailedErrMsg(String str) {
        this.lastFailedErrMsg = str;
    }

    public void setRecentDownloadResumeTime(long j) {
        this.recentDownloadResumeTime = j;
    }

    public void setExtras(JSONObject jSONObject) {
        this.extras = jSONObject;
    }

    public void setAd(boolean z) {
        this.isAd = z;
    }

    public void setPackageName(String str) {
        this.packageName = str;
    }

    /**
     * Writes the persisted fields under the same keys fromJson reads, so toJson followed by
     * fromJson restores them. In-memory-only flags such as isDeepLink, isPatchApplied and
     * lastPauseTime are not included.
     */
    public JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("mId", this.id);
            jSONObject.put("mExtValue", this.extValue);
            jSONObject.put("mLogExtra", this.logExtra);
            jSONObject.put("mDownloadStatus", this.downloadStatus);
            jSONObject.put("mPackageName", this.packageName);
            jSONObject.put("mIsAd", this.isAd);
            jSONObject.put("mTimeStamp", this.timeStamp);
            // With org.json, putting a null value removes the key. Null extras or null strings are
            // therefore absent, and fromJson reads them back as null extras or empty strings.
            jSONObject.put("mExtras", this.extras);
            jSONObject.put("mVersionCode", this.versionCode);
            jSONObject.put("mVersionName", this.versionName);
            jSONObject.put("mDownloadId", this.downloadId);
            jSONObject.put("mIsV3Event", this.isV3Event);
            jSONObject.put("mScene", this.scene);
            jSONObject.put("mEventTag", this.eventTag);
            jSONObject.put("mEventRefer", this.eventRefer);
            jSONObject.put("mDownloadUrl", this.downloadUrl);
            jSONObject.put("mEnableBackDialog", this.enableBackDialog);
            jSONObject.put("hasSendInstallFinish", this.hasSendInstallFinish.get());
            jSONObject.put("hasSendDownloadFailedFinally", this.hasSendDownloadFailedFinally.get());
            jSONObject.put("mLastFailedErrCode", this.lastFailedErrCode);
            jSONObject.put("mLastFailedErrMsg", this.lastFailedErrMsg);
            jSONObject.put("mOpenUrl", this.openUrl);
            jSONObject.put("mLinkMode", this.linkMode);
            jSONObject.put("mDownloadMode", this.downloadMode);
            jSONObject.put("mModelType", this.modelType);
            jSONObject.put("mAppName", this.appName);
            jSONObject.put("mAppIcon", this.appIcon);
            jSONObject.put("mDownloadFailedTimes", this.downloadFailedTimes);
            // Stores the effective resume time rather than the raw field. With timeStamp 1000 and
            // recentDownloadResumeTime 0, the key holds 1000, matching
            // getRecentDownloadResumeTime.
            long j = this.recentDownloadResumeTime;
            jSONObject.put("mRecentDownloadResumeTime", j == 0 ? this.timeStamp : j);
            jSONObject.put("mClickPauseTimes", this.clickPauseTimes);
            jSONObject.put("mJumpInstallTime", this.jumpInstallTime);
            jSONObject.put("mCancelInstallTime", this.cancelInstallTime);
            jSONObject.put("mLastFailedResumeCount", this.lastFailedResumeCount);
            jSONObject.put("mIsUpdateDownload", this.isUpdateDownload);
            jSONObject.put("mOriginMimeType", this.mimeType);
            jSONObject.put("mIsPatchApplyHandled", this.isPatchApplyHandled);
            jSONObject.put("downloadFinishReason", this.downloadFinishReason);
            jSONObject.put("clickDownloadTime", this.clickDownloadTime);
            jSONObject.put("clickDownloadSize", this.clickDownloadSize);
            jSONObject.put("installAfterCleanSpace", this.installAfterCleanSpace);
            jSONObject.put("funnelType", this.funnelType);
            jSONObject.put("webUrl", this.webUrl);
            jSONObject.put("enableShowComplianceDialog", this.enableShowComplianceDialog);
            jSONObject.put("isAutoDownloadOnCardShow", this.cardAutoDownload);
            // Written as 1 or 0 because fromJson reads it with optInt and compares it with 1.
            jSONObject.put("enable_new_activity", this.enableNewActivity ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jSONObject;
    }

    public boolean isMarketInstall() {
        return this.isMarketInstall;
    }

    public boolean isWebMode() {
        return this.isWebMode;
    }

    public boolean isComplianceShown() {
        return this.isComplianceShown;
    }

    /**
     * Builds the TaskInfo view from the current fields on every call, so later setter changes are
     * not reflected in earlier results. The third FileRecord (deep link) argument is always null.
     */
    public MediaRequest toAdEvent2() {
        // id goes to setStartTime, downloadUrl to setFilename, mimeType to setMimeType, and the
        // openUrl and webUrl pair into a new FileRecord passed to setMediaType.
        return new MediaRequest.Builder().setStartTime(this.id).setDuration(this.extValue).setCategory(this.logExtra).setReferer(this.packageName).setExtras(this.extras).setEncrypted(this.isAd).setRetryDelay(this.versionCode).setSubtitle(this.versionName).setFilename(this.downloadUrl).setWidth(this.modelType).setMimeType(this.mimeType).setToken(this.appName).setQuality(this.appIcon).setMediaType(new FileRecord(this.openUrl, this.webUrl, null)).build();
    }

    /**
     * Packs the three event fields into a ResourceInfo: eventTag as url, eventRefer as tag and
     * isV3Event as premium. getAdEvent returns this, so each call yields a fresh object.
     */
    public ResourceInfo toEventLog2() {
        return new ResourceInfo.Builder().setUrl(this.eventTag).setTag(this.eventRefer).setPremium(this.isV3Event).build();
    }

    /**
     * Carries four flags into a PlayerSettingsImpl: enableBackDialog as muted, linkMode as retry
     * count, downloadMode as timeout and enableShowComplianceDialog as visible. cardAutoDownload
     * and enableNewActivity are not passed to the builder.
     */
    public PlayerSettingsImpl toDownloadOptions() {
        return new PlayerSettingsImpl.Builder().setMuted(this.enableBackDialog).setRetryCount(this.linkMode).setTimeoutMs(this.downloadMode).setVisible(this.enableShowComplianceDialog).build();
    }

    public void setClickPauseTimes(int i) {
        this.clickPauseTimes = i;
    }

    public void setJumpInstallTime(long j) {
        this.jumpInstallTime = j;
    }

    public void setLogExtra(String str) {
        this.logExtra = str;
    }

    public void setLastFailedResumeCount(int i) {
        this.lastFailedResumeCount = i;
    }

    public void setV3Event(boolean z) {
        this.isV3Event = z;
    }

    public void setCancelInstallTime(long j) {
        this.cancelInstallTime = j;
    }

    public void setEnableBackDialog(boolean z) {
        this.enableBackDialog = z;
    }

    public void setId(long j) {
        this.id = j;
    }

    public void setVersionName(String str) {
        this.versionName = str;
    }

    public void setPendingDialog(boolean z) {
        this.pendingDialog = z;
    }

    public void setDownloadStatus(int i) {
        this.downloadStatus = i;
    }

    public void setExtValue(long j) {
        this.extValue = j;
    }

    public void setWebUrl(String str) {
        this.webUrl = str;
    }

    public void setDeepLink(boolean z) {
        this.isDeepLink = z;
    }

    public void setVersionCode(int i) {
        this.versionCode = i;
    }

    /**
     * Non-positive values are dropped, so once a real time is set it cannot be reset to 0 or a
     * negative value through this setter.
     */
    public void setTimeStamp(long j) {
        if (j > 0) {
            this.timeStamp = j;
        }
    }

    public void setEventTag(String str) {
        this.eventTag = str;
    }

    public void setDownloadId(int i) {
        this.downloadId = i;
    }

    public void setInstallAfterCleanSpace(boolean z) {
        this.installAfterCleanSpace = z;
    }

    public void setLastPauseTime(long j) {
        this.lastPauseTime = j;
    }

    public void setEventRefer(String str) {
        this.eventRefer = str;
    }

    @Override
    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public boolean isAd() {
        return this.isAd;
    }

    @Override
    public String getLogExtra() {
        return this.logExtra;
    }

    @Override
    public String getPackageName() {
        return this.packageName;
    }

    @Override
    public String getOpenUrl() {
        return this.openUrl;
    }

    @Override // app.download.model.DownloadInfo2
    public JSONObject getExtras() {
        return this.extras;
    }

    @Override // app.download.model.DownloadInfo2
    public int getFunnelType() {
        return this.funnelType;
    }

    @Override // app.download.model.DownloadInfo2
    public String getEventRefer() {
        return this.eventRefer;
    }

    @Override // app.download.model.DownloadInfo2
    public String getEventTag() {
        return this.eventTag;
    }

    @Override // app.download.model.DownloadInfo2
    public JSONObject getDownloadSettings() {
        // Always null here, as are getClickTrackUrls, getExtraObject, getDownloadParams and
        // getEventExtras, so callers get no object from this class for any of them.
        return null;
    }

    @Override // app.download.model.DownloadInfo2
    public long getExtValue() {
        return this.extValue;
    }

    @Override // app.download.model.DownloadInfo2
    public boolean isV3Event() {
        return this.isV3Event;
    }

    @Override // app.download.model.DownloadInfo2
    public List<String> getClickTrackUrls() {
        return null;
    }

    @Override // app.download.model.DownloadInfo2
    public Object getExtraObject() {
        return null;
    }

    @Override // app.download.model.DownloadInfo2
    public JSONObject getDownloadParams() {
        return null;
    }

    public void setEnableShowComplianceDialog(boolean z) {
        this.enableShowComplianceDialog = z;
    }

    public void setMarketInstall(boolean z) {
        this.isMarketInstall = z;
    }

    public void setWebMode(boolean z) {
        this.isWebMode = z;
    }

    public void setComplianceShown(boolean z) {
        this.isComplianceShown = z;
    }

    public void setEnableNewActivity(boolean z) {
        this.enableNewActivity = z;
    }

    public void setCardAutoDownload(boolean z) {
        this.cardAutoDownload = z;
    }

    public int getDownloadFailedTimes() {
        return this.downloadFailedTimes;
    }

    /**
     * Synchronized on this model so two concurrent increments both count. setDownloadFailedTimes
     * and the getter do not take the lock.
     */
    public synchronized void incrementDownloadFailedTimes() {
        this.downloadFailedTimes++;
    }

    public int getClickPauseTimes() {
        return this.clickPauseTimes;
    }

    /**
     * Uses the same monitor as incrementDownloadFailedTimes.
     */
    public synchronized void incrementClickPauseTimes() {
        this.clickPauseTimes++;
    }

    public void setMimeType(String str) {
        this.mimeType = str;
    }

    public void setLastFailedErrCode(int i) {
        this.lastFailedErrCode = i;
    }

    public void setClickDownloadTime(long j) {
        this.clickDownloadTime = j;
    }

    public void setDownloadUrl(String str) {
        this.downloadUrl = str;
    }

    public void setUpdateDownload(boolean z) {
        this.isUpdateDownload = z;
    }

    public void setFunnelType(int i) {
        this.funnelType = i;
    }

    public void setLinkMode(int i) {
        this.linkMode = i;
    }

    public void setPatchApplyHandled(boolean z) {
        this.isPatchApplyHandled = z;
    }

    public void setClickDownloadSize(long j) {
        this.clickDownloadSize = j;
    }

    public void setPatchApplied(boolean z) {
        this.isPatchApplied = z;
    }

    public void setModelType(int i) {
        this.modelType = i;
    }

    public void setAppIcon(String str) {
        this.appIcon = str;
    }

    public void setInstalledOnce(boolean z) {
        this.isInstalledOnce = z;
    }

    public void setFirstDownload(boolean z) {
        this.isFirstDownload = z;
    }

    public void setAppName(String str) {
        this.appName = str;
    }

    public void setClickStarted(boolean z) {
        this.isClickStarted = z;
    }

    public void setDownloadMode(int i) {
        this.downloadMode = i;
    }

    public void setOpenUrl(String str) {
        this.openUrl = str;
    }

    public void setDownloadFinishReason(String str) {
        this.downloadFinishReason = str;
    }

    public void setScene(int i) {
        this.scene = i;
    }

    @Override // app.download.model.DownloadInfo2
    public JSONObject getEventExtras() {
        return null;
    }

    @Override // app.download.model.DownloadInfo2
    public boolean isEnableNewActivity() {
        return this.enableNewActivity;
    }

    @Override // app.download.model.DownloadInfo2
    public int getDownloadId() {
        return this.downloadId;
    }

    @Override // app.download.model.DownloadInfo2
    public TaskInfo getTaskInfo() {
        return toAdEvent2();
    }

    @Override // app.download.model.DownloadInfo2
    public AdEvent getAdEvent() {
        return toEventLog2();
    }

    @Override
    public DownloadFlags getDownloadFlags() {
        return toDownloadOptions();
    }

    /**
     * Same as the four-argument constructor with downloadId 0.
     */
    public DownloadModel(TaskInfo taskInfo, AdEvent adEvent, DownloadFlags downloadFlags) {
        this(taskInfo, adEvent, downloadFlags, 0);
    }

    /**
     * Copies values out of the three views once, so later changes to them are not seen. Each of
     * the three is dereferenced without a null check, and the last argument becomes downloadId.
     */
    public DownloadModel(TaskInfo taskInfo, AdEvent adEvent, DownloadFlags downloadFlags, int i) {
        this.id = taskInfo.getTotalBytes();
        this.extValue = taskInfo.getExtValue();
        this.logExtra = taskInfo.getLogExtra();
        this.packageName = taskInfo.getPackageName();
        this.extras = taskInfo.getExtras();
        this.isAd = taskInfo.isAd();
        this.versionCode = taskInfo.getVersionCode();
        this.versionName = taskInfo.getVersionName();
        this.downloadUrl = taskInfo.getDownloadUrl();
        // Without a deep link, openUrl and webUrl stay null, and toJson then leaves out mOpenUrl
        // and webUrl.
        if (taskInfo.getDeepLink() != null) {
            this.openUrl = taskInfo.getDeepLink().getFileName();
            this.webUrl = taskInfo.getDeepLink().getFilePath();
        }
        this.modelType = taskInfo.getModelType();
        this.appName = taskInfo.getAppName();
        this.appIcon = taskInfo.getAppIcon();
        // mimeType is filled from getFileName. toAdEvent2 hands it to setMimeType, and toJson
        // saves it under mOriginMimeType.
        this.mimeType = taskInfo.getFileName();
        this.eventTag = adEvent.getEventTag();
        this.eventRefer = adEvent.getEventRefer();
        this.isV3Event = adEvent.isV3Event();
        this.enableBackDialog = downloadFlags.isEnableBackDialog();
        this.linkMode = downloadFlags.getLinkMode();
        this.downloadMode = downloadFlags.getDownloadMode();
        this.enableShowComplianceDialog = downloadFlags.isEnableShowComplianceDialog();
        this.cardAutoDownload = downloadFlags.isAutoDownloadOnCardShow();
        this.enableNewActivity = downloadFlags.isEnableNewActivity();
        this.downloadId = i;
        // One clock read feeds both fields, so a new model's resume time equals its creation time;
        // if the clock reads 1000, both hold 1000.
        long currentTimeMillis = System.currentTimeMillis();
        this.timeStamp = currentTimeMillis;
        this.recentDownloadResumeTime = currentTimeMillis;
        // The patch-handled flag is also copied from taskInfo. Every field not assigned in this
        // constructor, such as the failure and pause counters, keeps its declared default.
        this.isPatchApplyHandled = taskInfo.isPatchApplyHandled();
    }

}
