/*
 * Holds one download task's settings and progress, and converts it between the Builder, a database
 * row and a Parcel. A row is written by bindToStatement or toContentValues and read back by the
 * Cursor constructor. A Parcel is written by writeToParcel and read by readFromParcel. The
 * statement and Parcel paths depend on a fixed field order. Byte progress and status sit in atomic
 * counters. Time is tracked on two clocks: uptime milliseconds for downloadTime, and summed
 * System.nanoTime windows for realDownloadTime. Loose keys live in two JSON objects: the extra
 * JSON, serialized into one column and parcelled, and a cache JSON kept in SharedPreferences under
 * the task id. Backup URLs, https-to-http downgrade and the waiting retry states decide which URL
 * getCurrentUrl returns and whether isReadyToStart lets a restart through.
 */
package com.ss.android.socialbase.downloader.model;

import sdk.download.core.common.base.constants.AsyncHandleStatus;
import sdk.download.core.common.base.constants.ByteInvalidRetryStatus;
import sdk.download.core.common.base.constants.DelayRetryStatus;
import sdk.download.core.common.base.constants.EnqueueType;
import sdk.download.core.common.base.constants.StatusUtils;
import downloader.aidl.depend.DownloadErrorListener;
import app.downloader.log.DownloaderLogger;
import sdk.download.core.common.base.setting.DownloadSettings;
import sdk.download.core.base.module.constants.ProgressStep;
import downloader.ipc.DownloadUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadDao;
import com.ss.android.socialbase.downloader.exception.BaseException;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 下载任务信息模型
public class DownloadInfo implements Parcelable {

    private static final int FLAG_ONE = 1;
    private static final int FLAG_ZERO = 0;
    private static final int FLAG_TWO = 2;
    private static final String TAG = "DownloadInfo";
    /**
     * getProgress returns this cap when more bytes were counted than the known total, so progress
     * never reads above 100.
     */
    private static final int MAX_PROGRESS = 100;
    /**
     * Fallback chunk size returned by computeChunkSize when the division gives zero or less; 1024
     * * 1024 = 1,048,576 bytes.
     */
    private static final long ONE_MEGABYTE = 1024 * 1024L;

    /**
     * Rebuilds a task through the protected Parcel constructor, which reads the fields in exactly
     * the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel source) {
            return new DownloadInfo(source);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };

    private String extraTag;
    /**
     * Created lazily by getAllConnectTime from the extra JSON key "dbjson_key_all_connect_time";
     * addConnectTime adds to it and writes the new sum back under that key.
     */
    private AtomicLong allConnectTime;
    private boolean sdkEnabled;
    private boolean backUpUrlEnabled;
    /**
     * The backup list as given. rebuildBackUpUrls copies it, optionally without its first entry,
     * into backUpUrls, the list the retry path walks.
     */
    private List<String> originalBackUpUrls;
    private int responseCode;
    private String customExtra;
    private String fileHash;
    /**
     * Volatile, and also read and written under the instance lock by isCallbackPending and
     * setCallbackPending; notifyTempSaveCallbacks clears it before calling the listeners.
     */
    private volatile boolean callbackPending;
    private boolean userPaused;
    private BaseException lastException;
    private boolean completed;
    /**
     * Per-task store backed by the SharedPreferences file "sp_download_info" under the task id.
     * ensureCacheJson loads it on first use, and only persistCacheJson writes it back.
     */
    private JSONObject cacheJson;
    /**
     * Built lazily from auxiliaryJsonString. putExtra, mergeExtraJson and getAuxiliaryJsonString
     * each lock on this object while touching it.
     */
    private JSONObject extraJson;
    private int priority;
    /**
     * Created on demand by getCustomDataMap. resetProgress sets it to null, so the next call
     * starts a new empty map.
     */
    private ConcurrentHashMap<String, Object> customData;
    private boolean reserveWifiEnabled;
    private volatile List<DownloadErrorListener> tempSaveCallbacks;
    /**
     * Soft reference, so the PackageInfo can be reclaimed under memory pressure; getPackageInfo
     * then returns null.
     */
    private SoftReference<PackageInfo> packageInfoRef;
    /**
     * JSON array text of backUpUrls. parseBackUpUrlsString sets it when a row is loaded, or
     * getBackUpUrlsString builds it once when a row is saved.
     */
    private String backUpUrlsString;
    /**
     * Filled only while debug logging is on; a StringBuffer, so each append is synchronized.
     */
    private StringBuffer failureLog;
    /**
     * SystemClock.uptimeMillis captured by markStartTime. A value of 0 means the task never
     * started, and updateDownloadTime then does nothing.
     */
    private long startUptime;
    /**
     * System.nanoTime at which the current running window opened, or 0 while no window is open;
     * updateResumeNanoTime closes windows into realDownloadTime.
     */
    private long resumeNanoTime;
    private String referer;
    /**
     * Set to true once advanceBackUpUrl picks a backup; from then on getCurrentUrl serves
     * backUpUrls at backUpUrlIndex instead of url.
     */
    private boolean usingBackupUrl;
    private boolean httpsDowngraded;
    /**
     * Running parameter position for bindToStatement; after a full bind it stays at 39, the number
     * of bound values.
     */
    private int bindIndex;
    /**
     * Position in backUpUrls. After advanceBackUpUrl runs out of entries it can sit at the list
     * size, and every getter range-checks it before indexing.
     */
    private int backUpUrlIndex;
    private boolean useDefaultHttpService = true;
    private DelayRetryStatus delayRetryStatus = DelayRetryStatus.DELAY_RETRY_NONE;
    private boolean resumeSupported = false;
    private AsyncHandleStatus asyncHandleStatus = AsyncHandleStatus.ASYNC_HANDLE_NONE;
    private boolean ignoreSizeCheck = true;
    private boolean needSdkMonitor = true;
    private boolean useFreeNetwork = false;
    private boolean successfulOnce = false;
    private boolean tempSaveRequired = false;
    private int chunkCount = 1;
    private boolean firstDownload = true;
    private boolean firstSuccess = true;
    private ByteInvalidRetryStatus byteInvalidRetryStatus = ByteInvalidRetryStatus.BYTE_INVALID_RETRY_STATUS_NONE;
    private EnqueueType enqueueType = EnqueueType.ENQUEUE_NONE;
    /**
     * Uptime milliseconds of the last markLastUpdateTime, 0 until the first call; read by
     * isLastUpdateStale.
     */
    private AtomicLong lastUpdateUptime = new AtomicLong(0L);
    private boolean needNotify = true;
    /**
     * Null means not yet computed; isAutoInstallWithoutNotify fills it once from extra.
     */
    private Boolean autoInstallWithoutNotify = null;
    /**
     * Zero means no id yet; getId then asks DownloadComponentManager and keeps the answer.
     */
    private int downloadId;
    private String fileName;
    private String title;
    private String url;
    private String savePath;
    private String tempPath;
    /**
     * Raw status code, which may hold -5. getStatus reports -5 as -2, while getStatusCode and
     * writeToParcel keep -5. The field is null on a no-argument instance until setStatus runs.
     */
    private AtomicInteger status;
    /**
     * Null on a no-argument or Parcel-built instance until setCurBytes creates it; getCurBytes
     * reads null as 0.
     */
    private AtomicLong curBytes;
    private long totalBytes;
    private String eTag;
    private boolean onlyWifi;
    private boolean force;
    private int retryCount;
    private String extra;
    private String mimeType;
    private boolean notificationEnabled;
    private int notificationVisibility;
    private boolean needHttpsToHttpRetry;
    /**
     * Milliseconds of uptime since markStartTime. updateDownloadTime overwrites this value rather
     * than adding to it.
     */
    private long downloadTime;
    private String packageName;
    private String md5;
    private boolean retryDelayEnabled;
    private int curRetryTime;
    private boolean chunkRunnableReuse;
    private String retryDelayTimeArray;
    private boolean chunkDowngradeRetry;
    private int backUpUrlRetryCount;
    /**
     * Nanoseconds summed over running windows. It is stored raw in nanoseconds in the row and the
     * Parcel, and getRealDownloadTime converts it to milliseconds.
     */
    private long realDownloadTime;
    @Deprecated
    private int retryScheduleMinutes;
    private boolean independentProcess;
    /**
     * Serialized form of extraJson and the source it is parsed from. putExtra and mergeExtraJson
     * set it to null, so getAuxiliaryJsonString rebuilds it and rows and Parcels carry the latest
     * extras.
     */
    private String auxiliaryJsonString;
    private String iconUrl;
    private int appVersionCode;
    private List<KeyValuePair> chunkList;
    private int sliceSize;
    private String[] backUpUrlArray;
    private int[] backUpUrlCodes;
    private boolean allowSegmentConcurrent;
    /**
     * Basis of the divisor in computeChunkSize; zero or less acts as 100.
     */
    private int executorWeight;
    /**
     * Read through getTimeoutMillisClamped, which raises any value below 1000 to 1000.
     */
    private int timeoutMillis;
    private List<String> backUpUrls;
    private boolean autoPaused;
    private boolean finalizeRequired;
    private boolean reusable;
    private boolean preConnected;
    private boolean redirected;
    private long lastRequestTime;
    private boolean deleteCacheOnStart;
    private String monitorScene;
    private int[] extraMonitorStatus;
    // Runtime state, neither persisted nor parcelled.
    private volatile boolean running;
    private volatile boolean needRestore;
    private volatile boolean needRetry;
    private volatile boolean resumeRequested;
    private volatile boolean restartPending;
    private volatile boolean retryOnResume;
    private volatile boolean fileSaving;
    private volatile boolean streamOpened;
    private volatile boolean progressSynced;
    /**
     * Set from Builder.minProgressStep; zero or less makes getMinIntervalMs use 1000.
     */
    private int minProgressIntervalMs;
    private boolean addListenerToSameTask;

    // Restore delay retry status from ordinal
    private void parseDelayRetryStatus(int ordinal) {
        // Matches on ordinals because rows and Parcels store delayRetryStatus.ordinal(), so
        // reordering the enum would change what stored tasks restore to. Any number that matches
        // no listed constant falls back to DELAY_RETRY_NONE.
        if (ordinal == DelayRetryStatus.DELAY_RETRY_WAITING.ordinal()) {
            delayRetryStatus = DelayRetryStatus.DELAY_RETRY_WAITING;
        } else if (ordinal == DelayRetryStatus.DELAY_RETRY_DOWNLOADING.ordinal()) {
            delayRetryStatus = DelayRetryStatus.DELAY_RETRY_DOWNLOADING;
        } else if (ordinal == DelayRetryStatus.DELAY_RETRY_DOWNLOADED.ordinal()) {
            delayRetryStatus = DelayRetryStatus.DELAY_RETRY_DOWNLOADED;
        } else {
            delayRetryStatus = DelayRetryStatus.DELAY_RETRY_NONE;
        }
    }

    private void parseEnqueueType(int ordinal) {
        // Same ordinal mapping for the enqueue type, which only the Parcel carries; any unmatched
        // number gives ENQUEUE_NONE.
        if (ordinal == EnqueueType.ENQUEUE_HEAD.ordinal()) {
            enqueueType = EnqueueType.ENQUEUE_HEAD;
        } else if (ordinal == EnqueueType.ENQUEUE_TAIL.ordinal()) {
            enqueueType = EnqueueType.ENQUEUE_TAIL;
        } else {
            enqueueType = EnqueueType.ENQUEUE_NONE;
        }
    }

    private JSONObject parseJson(String jsonStr) {
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                return new JSONObject(jsonStr);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    private void ensureCacheJson() {
        // Loads at most once. It reads the task's string under getId(), which may assign the id
        // first. A missing context, an empty entry or malformed JSON all end in an empty object,
        // so callers never see null.
        if (cacheJson == null) {
            Context ctx = DownloadComponentManager.getAppContext();
            if (ctx != null) {
                String saved = ctx.getSharedPreferences("sp_download_info", Context.MODE_PRIVATE)
                        .getString(Long.toString(getId()), "");
                if (!TextUtils.isEmpty(saved)) {
                    try {
                        cacheJson = new JSONObject(saved);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (cacheJson == null) {
                cacheJson = new JSONObject();
            }
        }
    }

    private void ensureExtraJson() {
        // Double-checked creation under the instance lock. It parses auxiliaryJsonString, and on
        // empty or unparseable text starts from an empty object, so later puts still work.
        if (extraJson == null) {
            synchronized (this) {
                if (extraJson == null) {
                    try {
                        if (!TextUtils.isEmpty(auxiliaryJsonString)) {
                            extraJson = new JSONObject(auxiliaryJsonString);
                        } else {
                            extraJson = new JSONObject();
                        }
                    } catch (Throwable e) {
                        extraJson = new JSONObject();
                    }
                }
            }
        }
    }

    private void ensureCustomDataMap() {
        // Same double-checked creation for the custom data map, so concurrent first callers share
        // one map.
        if (customData == null) {
            synchronized (this) {
                if (customData == null) {
                    customData = new ConcurrentHashMap<>();
                }
            }
        }
    }

    private String getBackUpUrlsString() {
        // Builds the text only while none is held, skipping empty entries: ["a", "", "b"] becomes
        // ["a","b"]. A held string, including one set by parseBackUpUrlsString, is returned as is.
        if (this.backUpUrlsString == null) {
            if (backUpUrls != null && !backUpUrls.isEmpty()) {
                try {
                    JSONArray arr = new JSONArray();
                    for (String url : backUpUrls) {
                        if (!TextUtils.isEmpty(url)) {
                            arr.put(url);
                        }
                    }
                    this.backUpUrlsString = arr.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // With no backups the result is "", and that empty string is kept as the held value.
        if (this.backUpUrlsString == null)
            this.backUpUrlsString = "";
        return this.backUpUrlsString;
    }

    private String getAuxiliaryJsonString() {
        // Returns the cached text when present. Otherwise it serializes extraJson under its
        // monitor, so a concurrent putExtra cannot change it mid-write, and caches the result
        // until the next put or merge clears it.
        if (this.auxiliaryJsonString != null)
            return this.auxiliaryJsonString;
        ensureExtraJson();
        synchronized (extraJson) {
            this.auxiliaryJsonString = extraJson.toString();
            return this.auxiliaryJsonString;
        }
    }

    private int getPauseReserveFlags() {
        // Bit mask read from the cache JSON key "pause_reserve_on_wifi". Bit 1 is read by
        // isPauseReserveOnWifi and bit 2 by isPauseReserveOnData; an absent key gives 0.
        ensureCacheJson();
        int flags = 0;
        try {
            flags = cacheJson.optInt("pause_reserve_on_wifi", 0);
        } catch (Exception e) {
        }
        return flags;
    }

    private void mergeExtraJson(JSONObject extraBundle) {
        // Adds only the keys this task lacks, so existing values win: {"a":1} merged with
        // {"a":2,"b":3} gives {"a":1,"b":3}. Entries whose value is null are skipped.
        if (extraBundle == null)
            return;
        ensureExtraJson();
        synchronized (extraJson) {
            try {
                Iterator<String> keys = extraBundle.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object val = extraBundle.opt(key);
                    if (!extraJson.has(key) && val != null) {
                        extraJson.put(key, val);
                    }
                }
            } catch (Exception e) {
            }
            // Clears the cached text so the next row or Parcel write serializes the merged keys.
            this.auxiliaryJsonString = null;
        }
        // Reloads the monitor fields because the merge may have brought in their keys.
        loadMonitorFields();
    }

    private void loadMonitorFields() {
        // Copies the three monitor fields back out of the extra JSON. A missing "need_sdk_monitor"
        // gives false, not the field's initial true, and a missing scene gives "". An absent or
        // empty status array leaves extraMonitorStatus as it was.
        ensureExtraJson();
        needSdkMonitor = extraJson.optBoolean("need_sdk_monitor", false);
        monitorScene = extraJson.optString("monitor_scene", "");
        JSONArray arr = extraJson.optJSONArray("extra_monitor_status");
        if (arr != null && arr.length() > 0) {
            extraMonitorStatus = new int[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                extraMonitorStatus[i] = arr.optInt(i);
            }
        }
    }

    private void saveMonitorFields() {
        // Stores the monitor fields in the extras so they travel with the serialized JSON. A null
        // scene removes its key, because JSONObject.put with null deletes the mapping, so a later
        // reload sets the scene to "".
        putExtra("need_sdk_monitor", needSdkMonitor);
        putExtra("monitor_scene", monitorScene);
        try {
            JSONArray arr = new JSONArray();
            // A null or empty status array is stored as an empty JSON array, which
            // loadMonitorFields then leaves unread.
            if (extraMonitorStatus != null && extraMonitorStatus.length > 0) {
                for (int i = 0; i < extraMonitorStatus.length; i++) {
                    arr.put(extraMonitorStatus[i]);
                }
            }
            putExtra("extra_monitor_status", arr);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void rebuildBackUpUrls(boolean removeFirst) {
        // Example: originals [u0, u1, u2] with removeFirst gives backUpUrls [u1, u2], and the task
        // goes back to its main URL at index 0. If the originals have no entry past startIndex
        // (null, empty, or only u0 with removeFirst), backUpUrls and the index stay untouched.
        int startIndex = removeFirst ? 1 : 0;
        if (this.originalBackUpUrls != null && this.originalBackUpUrls.size() > startIndex) {
            if (backUpUrls == null) {
                backUpUrls = new ArrayList<>();
            } else {
                backUpUrls.clear();
            }
            usingBackupUrl = false;
            backUpUrlIndex = 0;
            for (int i = startIndex; i < originalBackUpUrls.size(); i++) {
                backUpUrls.add(originalBackUpUrls.get(i));
            }
        }
    }

    private void parseBackUpUrlsString(String jsonStr) {
        // Keeps the raw text as backUpUrlsString, so the next save writes it back unchanged, then
        // parses it and drops empty entries. An empty array or malformed text leaves backUpUrls as
        // it was.
        if (TextUtils.isEmpty(jsonStr))
            return;
        this.backUpUrlsString = jsonStr;
        try {
            JSONArray arr = new JSONArray(jsonStr);
            if (arr.length() > 0) {
                List<String> urls = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    String url = arr.optString(i);
                    if (!TextUtils.isEmpty(url)) {
                        urls.add(url);
                    }
                }
                backUpUrls = urls;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateStartDownloadStatus() {
        // Moves each waiting state that isReadyToStart accepts into its downloading state. Status
        // 7 or a waiting delay retry goes to DELAY_RETRY_DOWNLOADING, status 8 or an async wait or
        // restart goes to ASYNC_HANDLE_DOWNLOADING, and a byte-invalid restart goes to its
        // downloading state. The integer status is not changed here.
        int currentStatus = getStatus();
        if (currentStatus == 7 || delayRetryStatus == DelayRetryStatus.DELAY_RETRY_WAITING) {
            setDelayRetryStatus(DelayRetryStatus.DELAY_RETRY_DOWNLOADING);
        }
        if (currentStatus == 8 || asyncHandleStatus == AsyncHandleStatus.ASYNC_HANDLE_WAITING
                || asyncHandleStatus == AsyncHandleStatus.ASYNC_HANDLE_RESTART) {
            setAsyncHandleStatus(AsyncHandleStatus.ASYNC_HANDLE_DOWNLOADING);
        }
        if (byteInvalidRetryStatus == ByteInvalidRetryStatus.BYTE_INVALID_RETRY_STATUS_RESTART) {
            setByteInvalidRetryStatus(ByteInvalidRetryStatus.BYTE_INVALID_RETRY_STATUS_DOWNLOADING);
        }
    }

    public void appendFailureLog(long offset, int index, String label) {
        // Entries are joined by commas. Two calls give
        // "[type:0,bytes:100,method:a],[type:1,bytes:200,method:b]". With debug logging off,
        // nothing is recorded.
        try {
            if (DownloaderLogger.isDebugEnabled()) {
                if (this.failureLog == null) {
                    this.failureLog = new StringBuffer();
                }
                if (this.failureLog.length() != 0) {
                    this.failureLog.append(",");
                }
                this.failureLog.append("[type:").append(index).append(",bytes:").append(offset)
                        .append(",method:").append(label).append("]");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void bindToStatement(SQLiteStatement statement) {
        // Binds 39 values from position 1. Their order must match the columns of the prepared
        // statement, and toContentValues writes the same fields by name. A null statement is
        // ignored.
        if (statement == null)
            return;

        bindIndex = 0;
        // Drops every value from an earlier bind, so a column this pass skips cannot keep a stale
        // value.
        statement.clearBindings();
        statement.bindLong(++bindIndex, downloadId);
        // Null strings are bound as "" because SQLiteStatement.bindString rejects null.
        statement.bindString(++bindIndex, url != null ? url : "");
        statement.bindString(++bindIndex, savePath != null ? savePath : "");
        statement.bindString(++bindIndex, tempPath != null ? tempPath : "");
        statement.bindString(++bindIndex, fileName != null ? fileName : "");
        statement.bindLong(++bindIndex, chunkCount);
        // Goes through getStatus, so a raw -5 is stored as -2.
        statement.bindLong(++bindIndex, getStatus());
        statement.bindLong(++bindIndex, getCurBytes());
        statement.bindLong(++bindIndex, totalBytes);
        statement.bindString(++bindIndex, eTag != null ? eTag : "");
        statement.bindLong(++bindIndex, onlyWifi ? 1 : 0);
        statement.bindLong(++bindIndex, force ? 1 : 0);
        statement.bindLong(++bindIndex, retryCount);
        statement.bindString(++bindIndex, extra != null ? extra : "");
        statement.bindString(++bindIndex, mimeType != null ? mimeType : "");
        statement.bindString(++bindIndex, title != null ? title : "");
        statement.bindLong(++bindIndex, notificationEnabled ? 1 : 0);
        statement.bindLong(++bindIndex, notificationVisibility);
        statement.bindLong(++bindIndex, firstDownload ? 1 : 0);
        statement.bindLong(++bindIndex, firstSuccess ? 1 : 0);
        statement.bindLong(++bindIndex, needHttpsToHttpRetry ? 1 : 0);
        statement.bindLong(++bindIndex, downloadTime);
        statement.bindString(++bindIndex, packageName != null ? packageName : "");
        statement.bindString(++bindIndex, md5 != null ? md5 : "");
        statement.bindLong(++bindIndex, retryDelayEnabled ? 1 : 0);
        statement.bindLong(++bindIndex, curRetryTime);
        // Stored as an ordinal, which parseDelayRetryStatus maps back when the Cursor constructor
        // reads the row.
        statement.bindLong(++bindIndex, delayRetryStatus.ordinal());
        statement.bindLong(++bindIndex, useDefaultHttpService ? 1 : 0);
        statement.bindLong(++bindIndex, chunkRunnableReuse ? 1 : 0);
        statement.bindString(++bindIndex, retryDelayTimeArray != null ? retryDelayTimeArray : "");
        statement.bindLong(++bindIndex, chunkDowngradeRetry ? 1 : 0);
        statement.bindString(++bindIndex, getBackUpUrlsString());
        statement.bindLong(++bindIndex, backUpUrlRetryCount);
        statement.bindLong(++bindIndex, realDownloadTime);
        statement.bindLong(++bindIndex, retryScheduleMinutes);
        statement.bindLong(++bindIndex, independentProcess ? 1 : 0);
        // Serializes the extras, rebuilding the cached text if a put has cleared it.
        statement.bindString(++bindIndex, getAuxiliaryJsonString());
        statement.bindString(++bindIndex, iconUrl != null ? iconUrl : "");
        statement.bindLong(++bindIndex, appVersionCode);
    }

    // 判断当前下载时间是否停止更新
    public boolean isLastUpdateStale() {
        long last = lastUpdateUptime.get();
        // Stale when never marked, or more than 20 ms of uptime have passed: marked at 1000 and
        // checked at 1025 gives 25 > 20, so true.
        return last == 0 || SystemClock.uptimeMillis() - last > 20;
    }

    public boolean isAsyncHandleWaiting() {
        // A task in status -3 never counts as waiting, whatever its async state.
        return getStatus() != -3 && asyncHandleStatus == AsyncHandleStatus.ASYNC_HANDLE_WAITING;
    }

    public boolean needsNotification() {
        // && binds tighter than ||. When not auto-paused, notificationEnabled decides. When
        // auto-paused, the result is true if finalizeRequired or backUpUrlEnabled is set.
        return !autoPaused && notificationEnabled || autoPaused && (finalizeRequired || backUpUrlEnabled);
    }

    public boolean canReplaceHttpForRetry() {
        // True only before the downgrade happens. Once setHttpsDowngraded(true) runs,
        // getCurrentUrl serves the http form and this returns false, so a task is downgraded at
        // most once.
        return !TextUtils.isEmpty(url) && url.startsWith("https") && needHttpsToHttpRetry && !httpsDowngraded;
    }

    public boolean isReadyToStart() {
        // True for status 7 or 8, a waiting delay retry, an async wait or restart, or a
        // byte-invalid restart; every other state gives false. This is the set
        // updateStartDownloadStatus moves on.
        int currentStatus = getStatus();
        if (currentStatus != 7 && delayRetryStatus != DelayRetryStatus.DELAY_RETRY_WAITING && currentStatus != 8) {
            if (asyncHandleStatus != AsyncHandleStatus.ASYNC_HANDLE_WAITING
                    && asyncHandleStatus != AsyncHandleStatus.ASYNC_HANDLE_RESTART
                    && byteInvalidRetryStatus != ByteInvalidRetryStatus.BYTE_INVALID_RETRY_STATUS_RESTART) {
                return false;
            }
        }
        return true;
    }

    public boolean isDelayRetryWaiting() {
        return isDelayRetryAllowed() && getStatus() != -3 && delayRetryStatus == DelayRetryStatus.DELAY_RETRY_WAITING;
    }

    public int checkMd5Status() {
        return DownloadUtils.checkMd5Status(getSavePath(), getName(), md5);
    }

    public boolean isMd5Valid() {
        return DownloadUtils.isMd5Valid(new File(getSavePath(), getName()), md5);
    }

    public void clearCacheData() {
        // Removes only the stored copy, under the same key ensureCacheJson reads. The in-memory
        // cacheJson stays, and apply() writes to disk asynchronously.
        Context ctx = DownloadComponentManager.getAppContext();
        if (ctx != null) {
            try {
                ctx.getSharedPreferences("sp_download_info", Context.MODE_PRIVATE).edit()
                        .remove(Integer.toString(getId())).apply();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void updateFrom(DownloadInfo other, boolean updateStatus) {
        // Copies size, progress, timing, eTag, first-run flags and delay state from another task.
        // Progress is force-set, so it can go backwards. Status is copied only when updateStatus
        // is true.
        if (other == null)
            return;
        setChunkCount(other.getChunkCount());
        setTotalBytes(other.getTotalBytes());
        updateCurBytes(other.getCurBytes(), true);
        realDownloadTime = other.realDownloadTime;
        // If either task waits on a retry or async state, the retry count carries over. Otherwise
        // this task starts fresh: retry count, user pause, backup choice and downgrade are all
        // cleared.
        if (other.isReadyToStart() || isReadyToStart()) {
            curRetryTime = other.getCurRetryTime();
        } else {
            curRetryTime = 0;
            userPaused = false;
            usingBackupUrl = false;
            backUpUrlIndex = 0;
            httpsDowngraded = false;
        }
        setETag(other.getETag());
        if (updateStatus) {
            setStatus(other.getStatus());
        }
        firstDownload = other.isFirstDownload();
        firstSuccess = other.isFirstSuccess();
        delayRetryStatus = other.getDelayRetryStatus();
        // Reads other.extraJson directly, so if the other task never built its extras, the merge
        // receives null and does nothing. Keys this task already has keep their values.
        mergeExtraJson(other.extraJson);
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public void resetProgress() {
        // Full reset for a restart from zero. It also clears retry and backup use, downgrade,
        // eTag, the last exception, custom data and package info. Status, backUpUrlIndex and the
        // extras stay as they are.
        updateCurBytes(0, true);
        totalBytes = 0;
        chunkCount = 1;
        downloadTime = 0;
        resumeNanoTime = 0;
        realDownloadTime = 0;
        curRetryTime = 0;
        firstDownload = true;
        firstSuccess = true;
        usingBackupUrl = false;
        httpsDowngraded = false;
        eTag = null;
        lastException = null;
        customData = null;
        packageInfoRef = null;
    }

    public boolean isSameTask(DownloadInfo other) {
        // Same task means equal url and equal savePath. A null url or savePath on this side never
        // matches.
        if (other == null)
            return false;
        return url != null && url.equals(other.getUrl()) && savePath != null && savePath.equals(other.getSavePath());
    }

    public long getAllConnectTime() {
        // Seeds the counter from the extras on first call; a missing key gives 0.
        ensureExtraJson();
        if (allConnectTime == null) {
            long value = extraJson.optLong("dbjson_key_all_connect_time");
            allConnectTime = new AtomicLong(value);
        }
        return allConnectTime.get();
    }

    public int getAntiHijackErrorCode(int defaultCode) {
        ensureExtraJson();
        return extraJson.optInt("anti_hijack_error_code", defaultCode);
    }

    public String getBackUpUrl() {
        // Returns "" unless a backup is in use, the index is in range and that entry is non-empty.
        if (usingBackupUrl && backUpUrls != null && backUpUrls.size() > 0 && backUpUrlIndex >= 0
                && backUpUrlIndex < backUpUrls.size()) {
            String backupUrl = backUpUrls.get(backUpUrlIndex);
            if (!TextUtils.isEmpty(backupUrl)) {
                return backupUrl;
            }
        }
        return "";
    }

    public AsyncHandleStatus getAsyncHandleStatus() {
        return asyncHandleStatus;
    }

    public int getBackUpUrlRetryCount() {
        return backUpUrlRetryCount;
    }

    public List<String> getBackUpUrls() {
        return backUpUrls;
    }

    public int getBindIndex() {
        return bindIndex;
    }

    public ByteInvalidRetryStatus getByteInvalidRetryStatus() {
        return byteInvalidRetryStatus;
    }

    public String getExtraString(String key) {
        ensureExtraJson();
        return extraJson.optString(key);
    }

    public String getCurrentUrl() {
        // Precedence: status 8 first, then a chosen backup, then the https-to-http downgrade, then
        // the plain url.
        String currentUrl = url;
        // With status 8, originals present and no backup chosen, this serves the first original,
        // which rebuildBackUpUrls with removeFirst leaves out of backUpUrls.
        if (getStatus() == 8 && originalBackUpUrls != null && !originalBackUpUrls.isEmpty() && !usingBackupUrl) {
            return originalBackUpUrls.get(0);
        }
        if (usingBackupUrl && backUpUrls != null && backUpUrls.size() > 0 && backUpUrlIndex >= 0
                && backUpUrlIndex < backUpUrls.size()) {
            String backupUrl = backUpUrls.get(backUpUrlIndex);
            if (!TextUtils.isEmpty(backupUrl)) {
                currentUrl = backupUrl;
            }
            // A backup in use always wins over the downgrade. An empty backup entry falls back to
            // the plain url, with no downgrade applied.
            return currentUrl;
        }
        // https->http降级
        if (!TextUtils.isEmpty(url) && url.startsWith("https") && needHttpsToHttpRetry && httpsDowngraded) {
            currentUrl = url.replaceFirst("https", "http");
        }

        return currentUrl;
    }

    public String getCacheControl() {
        ensureCacheJson();
        String value = null;
        try {
            // Returns null when the key is absent, so callers can tell "no header seen" from an
            // empty value.
            value = cacheJson.optString("cache-control", null);
        } catch (Exception e) {
        }
        return value;
    }

    public long getCacheExpiredTime() {
        ensureCacheJson();
        long value = -1L;
        try {
            // Returns -1 when no expiry was recorded.
            value = cacheJson.optLong("cache-control/expired_time", -1L);
        } catch (Exception e) {
        }
        return value;
    }

    public int getChunkCount() {
        return chunkCount;
    }

    public int getBackUpUrlIndex() {
        return backUpUrlIndex;
    }

    public long getCurBytes() {
        // Returns 0 when the counter was never created.
        return this.curBytes != null ? curBytes.get() : 0;
    }

    public int getCurRetryTimeInTotal() {
        // Counts retries across URLs. For example, with 1 retry on the current URL, retryCount 3,
        // backup index 2 and 2 retries per backup, the total is 1 + 3 + 2 * 2 = 8. With no backup
        // in use, it is just curRetryTime.
        int count = curRetryTime;
        if (usingBackupUrl) {
            count += retryCount;
            if (backUpUrlIndex > 0)
                count += backUpUrlIndex * backUpUrlRetryCount;
        }
        return count;
    }

    public int getCurRetryTime() {
        return curRetryTime;
    }

    public int getExtraInt(String key) {
        ensureExtraJson();
        return extraJson.optInt(key);
    }

    // 平均下载速度，单位 MB/s
    public double getDownloadSpeed() {
        // Example: 10,485,760 bytes is 10.0 MB, and 5,000,000,000 ns is 5000 ms or 5.0 s, so the
        // speed is 2.0. A zero size or time gives -1.0.
        double megabytes = getCurBytes() / 1048576.0;
        double seconds = getRealDownloadTime() / 1000.0;
        return megabytes > 0.0 && seconds > 0.0 ? megabytes / seconds : -1.0;
    }

    public int getProgress() {
        // An unknown or zero total gives 0.
        if (totalBytes <= 0L) {
            return 0;
        }
        if (getCurBytes() > totalBytes) {
            return MAX_PROGRESS;
        }
        // Integer division truncates: 512 of 2048 bytes gives 51,200 / 2048 = 25.
        return (int) (getCurBytes() * 100L / totalBytes);
    }

    public long getDownloadPrepareTime() {
        ensureExtraJson();
        return extraJson.optLong("dbjson_key_download_prepare_time");
    }

    public String getDownloadSetting() {
        ensureExtraJson();
        return extraJson.optString("download_setting");
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public String getFailureLog() {
        if (failureLog == null || failureLog.length() == 0)
            return "";
        return failureLog.toString();
    }

    public int getExecutorGroup() {
        ensureExtraJson();
        // The default 2 applies only when the key is absent. The Builder always writes
        // "executor_group", so a built task that never set a group gets 0.
        return extraJson.optInt("executor_group", 2);
    }

    public long getExpectFileLength() {
        ensureExtraJson();
        return extraJson.optLong("dbjson_key_expect_file_length");
    }

    public String getExtra() {
        return extra;
    }

    public List<KeyValuePair> getChunkList() {
        return chunkList;
    }

    public int[] getExtraMonitorStatus() {
        return extraMonitorStatus;
    }

    public BaseException getLastException() {
        return lastException;
    }

    public int getFailedResumeCount() {
        ensureCacheJson();
        // Kept only in the in-memory cache JSON until some call to persistCacheJson writes it out.
        return cacheJson.optInt("failed_resume_count", 0);
    }

    public String getExtraTag() {
        return extraTag;
    }

    public long getFirstSpeedTime() {
        ensureExtraJson();
        return extraJson.optLong("dbjson_key_first_speed_time");
    }

    public String getCustomExtra() {
        return customExtra;
    }

    public List<String> getOriginalBackUpUrls() {
        return originalBackUpUrls;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void resetCounters() {
        // Lighter than resetProgress: it zeroes only size, progress, chunk count and timers, and
        // keeps eTag, retry state and first-run flags.
        updateCurBytes(0, true);
        totalBytes = 0;
        chunkCount = 1;
        downloadTime = 0;
        resumeNanoTime = 0;
        realDownloadTime = 0;
    }

    public void addCurBytes(long offset) {
        // Requires curBytes to exist; the Builder and Cursor constructors create it, and otherwise
        // setCurBytes or updateCurBytes must run first. The atomic add keeps concurrent additions
        // from being lost.
        this.curBytes.addAndGet(offset);
    }

    public int getRetryScheduleMinutes() {
        return retryScheduleMinutes;
    }

    public int getRetryScheduleCount() {
        ensureExtraJson();
        return extraJson.optInt("retry_schedule_count", 0);
    }

    public String getPackageName() {
        return packageName;
    }

    public String[] getBackUpUrlArray() {
        return backUpUrlArray;
    }

    public int[] getBackUpUrlCodes() {
        return backUpUrlCodes;
    }

    public PackageInfo getPackageInfo() {
        // Returns null if no info was ever set or the soft reference was reclaimed.
        if (packageInfoRef == null)
            return null;
        return packageInfoRef.get();
    }

    public int getPreconnectLevel() {
        ensureExtraJson();
        return extraJson.optInt("dbjson_key_preconnect_level", 0);
    }

    public int getPausedResumeCount() {
        ensureCacheJson();
        return cacheJson.optInt("paused_resume_count", 0);
    }

    public long getRealDownloadTime() {
        // Truncating conversion: 2,500,000,999 ns becomes 2500 ms.
        return TimeUnit.NANOSECONDS.toMillis(realDownloadTime);
    }

    public int getStatusCode() {
        return this.status != null ? status.get() : 0;
    }

    public DelayRetryStatus getDelayRetryStatus() {
        return delayRetryStatus;
    }

    public String getRetryDelayTimeArray() {
        return retryDelayTimeArray;
    }

    public int getTtMd5CheckStatus() {
        ensureExtraJson();
        return extraJson.optInt("ttmd5_check_status", -1);
    }

    public String getCacheString(String key) {
        ensureCacheJson();
        return cacheJson.optString(key, null);
    }

    public String getSavePath() {
        return savePath;
    }

    public int getStatus() {
        // Reports a raw -5 as -2, so callers that compare against -2 also match it. A missing
        // counter gives 0.
        if (this.status != null) {
            int code = status.get();
            return code == -5 ? -2 : code;
        }
        return 0;
    }

    public ConcurrentHashMap<String, Object> getCustomDataMap() {
        ensureCustomDataMap();
        return customData;
    }

    public String getTargetFilePath() {
        return DownloadUtils.joinPath(savePath, fileName);
    }

    public String getTempFilePath() {
        return new File(getTempPath(), getTempName()).getPath();
    }

    public String getFileName() {
        return fileName;
    }

    public long getLastRequestTime() {
        return lastRequestTime;
    }

    public String getSaveDirectory() {
        return DownloadUtils.pickNonEmpty(tempPath, savePath);
    }

    public String getTitleOrName() {
        if (TextUtils.isEmpty(title)) {
            return fileName;
        }
        return title;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getUrl() {
        return url;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public int getTotalRetryCount() {
        // Budget across all URLs. For example, retryCount 3 with two backups at 2 retries each
        // gives 3 + 2 * 2 = 7. With no backups the budget is retryCount alone.
        int count = retryCount;
        return backUpUrls != null && !backUpUrls.isEmpty() ? count + backUpUrlRetryCount * backUpUrls.size() : count;
    }

    public int getUninsResumeCount() {
        ensureCacheJson();
        return cacheJson.optInt("unins_resume_count", 0);
    }

    public long getCacheLong(String key) {
        ensureCacheJson();
        return cacheJson.optLong(key, 0L);
    }

    public String getETag() {
        return eTag;
    }

    /**
     * Clears the pending flag before notifying, and the listeners after, so each hears one outcome.
     * Shares the instance lock with addTempSaveCallback, so the list is not changed during the loop.
     */
    public synchronized void notifyTempSaveCallbacks(boolean success, BaseException exception) {
        this.callbackPending = false;
        if (tempSaveCallbacks == null)
            return;

        DownloaderLogger.info(TAG,
                "handleTempSaveCallback isSuccess " + success + " callback size:" + tempSaveCallbacks.size());

        for (DownloadErrorListener listener : tempSaveCallbacks) {
            // Null entries are skipped rather than stopping the loop.
            if (listener == null)
                continue;
            if (success) {
                listener.onComplete();
            } else {
                listener.onError(exception);
            }
        }
        tempSaveCallbacks = null;
    }

    public boolean hasNextBackUpUrl() {
        // With no backup chosen, any non-empty list has a next entry. Once one is in use, the
        // index must be below size - 1: with three entries, index 1 gives true and index 2 gives
        // false.
        return backUpUrls != null && backUpUrls.size() > 0 && (!usingBackupUrl
                || (backUpUrlIndex >= 0 && backUpUrlIndex < backUpUrls.size() - 1));
    }

    public int getCacheInt(String key) {
        ensureCacheJson();
        return cacheJson.optInt(key, 0);
    }

    public boolean isPauseReserveOnWifi() {
        // Tests bit 1 of the pause-reserve mask, which both setPauseReserveFlagsOne (1) and
        // setPauseReserveBothFlags (3) set.
        return (getPauseReserveFlags() & 1) > 0;
    }

    public void addConnectTime(long time) {
        // Non-positive times are ignored. For example, 300 stored plus 200 writes 500 back to the
        // extras.
        if (time > 0) {
            // Called for its side effect of creating allConnectTime from the stored value before
            // the add.
            getAllConnectTime();
            putExtra("dbjson_key_all_connect_time", allConnectTime.addAndGet(time));
        }
    }

    public boolean isPausedStatus() {
        return StatusUtils.isPausedStatus(getStatus());
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean canResume() {
        int currentStatus = getStatus();
        // Resumable statuses are 4, 3, -1, 5 and 8, and also 1 or 2 once some bytes exist; status
        // 1 with 0 bytes is not resumable.
        return currentStatus == 4 || currentStatus == 3 || currentStatus == -1 || currentStatus == 5 || currentStatus == 8
                || (currentStatus == 1 || currentStatus == 2) && getCurBytes() > 0L;
    }

    public void addPrepareTime(long time) {
        // Reads the stored sum and writes it back increased: 100 plus 50 stores 150. Non-positive
        // times are ignored.
        if (time > 0) {
            putExtra("dbjson_key_download_prepare_time", getDownloadPrepareTime() + time);
        }
    }

    // 多分片时，用各分片进度校正已下载字节数
    public boolean isChunkBytesValid() {
        // Only multi-chunk tasks are checked. A single chunk or no DAO gives true with no change.
        if (chunkCount > 1) {
            DownloadDao dao = DownloadComponentManager.getDownloadDataCache();
            if (dao != null) {
                List<DownloadChunk> chunks = dao.getChunks(getId());
                // A missing chunk list, or one whose size differs from chunkCount, makes the data
                // invalid.
                if (chunks == null || chunks.size() != chunkCount) {
                    return false;
                }
                long total = 0L;
                for (DownloadChunk chunk : chunks) {
                    if (chunk != null) {
                        total += chunk.getDownloadedBytes();
                    }
                }
                // Has a side effect: chunks with 300 and 200 bytes make curBytes 500 even if it
                // held 480. Null chunks count as 0.
                if (total != getCurBytes()) {
                    setCurBytes(total);
                }
            }
        }
        return true;
    }

    public boolean isUsingBackupUrl() {
        return usingBackupUrl;
    }

    public boolean isReserveWifiEnabled() {
        return reserveWifiEnabled;
    }

    public boolean isTotalBytesKnown() {
        return !DownloadUtils.isLengthUnknown(totalBytes);
    }

    public boolean isAutoInstallWithoutNotify() {
        // Parsed once from extra and kept. An empty or malformed extra, or a missing key, gives
        // false.
        if (this.autoInstallWithoutNotify == null) {
            if (!TextUtils.isEmpty(this.extra)) {
                try {
                    this.autoInstallWithoutNotify = new JSONObject(this.extra)
                            .optBoolean("auto_install_without_notification", false);
                } catch (JSONException e) {
                    this.autoInstallWithoutNotify = Boolean.FALSE;
                }
            } else {
                this.autoInstallWithoutNotify = Boolean.FALSE;
            }
        }
        return this.autoInstallWithoutNotify;
    }

    public boolean isFinishedStatus() {
        return StatusUtils.isFinishedStatus(getStatus());
    }

    public boolean isAllowedByNetwork() {
        // Passes when the task is not Wi-Fi-only, or when Wi-Fi is connected right now.
        return !isOnlyWifi() || DownloadUtils.isWifiConnected(DownloadComponentManager.getAppContext());
    }

    public boolean isFileSaveRequired() {
        // File.equals compares pathnames, not resolved files. A save step is needed whenever the
        // temp directory and name differ from the save directory and name.
        return !new File(getTempPath(), getTempName()).equals(new File(getSavePath(), getFileName()));
    }

    public int getPriority() {
        return priority;
    }

    public boolean isIdentityMissing() {
        // Any of url, fileName or savePath empty makes the file-based checks below return false
        // without touching the disk.
        return TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(savePath);
    }

    public boolean isSuccessfulOnce() {
        return successfulOnce;
    }

    public boolean isTargetFileExists() {
        if (isIdentityMissing())
            return false;
        // Looks in getSaveDirectory under the final name; a directory at that path does not count.
        File target = new File(getSaveDirectory(), getFileName());
        boolean exists = target.exists();
        boolean isDir = target.isDirectory();
        return exists && !isDir;
    }

    public boolean isFileDataValid() {
        // Checks the file on disk against the recorded counters. With file 600, downloaded 500 and
        // total 1000, both branches pass.
        if (isIdentityMissing())
            return false;
        File target = new File(getSaveDirectory(), getFileName());
        boolean exists = target.exists();
        boolean isDir = target.isDirectory();

        if (exists && !isDir) {
            long fileSize = target.length();
            long downloaded = getCurBytes();
            // The feature setting picks the branch. With file, downloaded and total all 1000, the
            // first branch passes and the second fails, because it also requires downloaded <
            // total and a non-empty file.
            if (DownloadSettings.getInstance().isFeatureEnabled("fix_file_data_valid")) {
                if (downloaded > 0 && totalBytes > 0 && chunkCount > 0 && fileSize >= downloaded && fileSize <= totalBytes) {
                    return true;
                }
            } else {
                if (fileSize > 0 && downloaded > 0 && totalBytes > 0 && chunkCount > 0 && fileSize >= downloaded && fileSize <= totalBytes && downloaded < totalBytes) {
                    return true;
                }
            }
            // 文件大小与记录的下载进度不一致，认为文件不可用
            DownloaderLogger.warn(TAG, "isFileDataValid: cur = " + downloaded + ",totalBytes =" + totalBytes + ",fileLength=" + fileSize);
            return false;
        }
        return false;
    }

    public boolean isDeleteCacheOnStart() {
        return deleteCacheOnStart;
    }

    public boolean isTempFileMissing() {
        // Only a first download can report a missing file; otherwise the answer is false. The
        // check uses getSaveDirectory with the final file name.
        if (!firstDownload)
            return false;
        if (!TextUtils.isEmpty(getSaveDirectory()) && !TextUtils.isEmpty(getFileName())) {
            return !new File(getSaveDirectory(), getFileName()).exists();
        }
        return false;
    }

    public boolean isFirstSuccess() {
        return firstSuccess;
    }

    public boolean isReusable() {
        return reusable;
    }

    public boolean isDownloadedFileValid() {
        // The file check runs first, so the chunk-based correction of curBytes happens only when
        // the file passes.
        if (!isFileDataValid())
            return false;
        return isChunkBytesValid();
    }

    public boolean isUserPaused() {
        return userPaused;
    }

    public boolean isForce() {
        return force;
    }

    public boolean isSdkEnabled() {
        return sdkEnabled;
    }

    public boolean isRedirected() {
        return redirected;
    }

    public boolean isHttpsDowngraded() {
        return httpsDowngraded;
    }

    public boolean isPreConnected() {
        return preConnected;
    }

    public boolean isAutoPaused() {
        return autoPaused;
    }

    public boolean isChunkDowngradeRetry() {
        return chunkDowngradeRetry;
    }

    public boolean isUseDefaultHttpService() {
        return useDefaultHttpService;
    }

    public boolean isNeedHttpsToHttpRetry() {
        return needHttpsToHttpRetry;
    }

    public boolean isAllowSegmentConcurrent() {
        return allowSegmentConcurrent;
    }

    public boolean isIndependentProcess() {
        return independentProcess;
    }

    public boolean isChunkRunnableReuse() {
        return chunkRunnableReuse;
    }

    public boolean isNeedNotify() {
        return needNotify;
    }

    public boolean isNeedSdkMonitor() {
        return needSdkMonitor;
    }

    public boolean isInitialStatus() {
        return getStatus() == 0;
    }

    public boolean isOnlyWifi() {
        return onlyWifi;
    }

    public boolean isReserveWifiAllowed() {
        // && binds tighter than ||. When reserve Wi-Fi is off, this passes. When it is on, bit 2
        // must be set and Wi-Fi must be connected.
        return !reserveWifiEnabled || isPauseReserveOnData()
                && DownloadUtils.isWifiConnected(DownloadComponentManager.getAppContext());
    }

    public boolean isPauseReserveOnData() {
        // Tests bit 2 of the pause-reserve mask, which only setPauseReserveBothFlags (3) sets
        // here.
        return (getPauseReserveFlags() & 2) > 0;
    }

    public boolean isRwConcurrent() {
        ensureExtraJson();
        return extraJson.optInt("rw_concurrent", 0) == 1;
    }

    public boolean isSavePathRedirected() {
        ensureExtraJson();
        return extraJson.optBoolean("is_save_path_redirected", false);
    }

    public EnqueueType getEnqueueType() {
        return enqueueType;
    }

    /**
     * Synchronized with setCallbackPending, addTempSaveCallback and notifyTempSaveCallbacks, so a
     * reader sees the flag between whole operations.
     */
    public synchronized boolean isCallbackPending() {
        return callbackPending;
    }

    public boolean isIgnoreSizeCheck() {
        return ignoreSizeCheck;
    }

    public boolean isFinalizeRequired() {
        return finalizeRequired;
    }

    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    public boolean isBackUpUrlEnabled() {
        return backUpUrlEnabled;
    }

    public boolean isTempSaveRequired() {
        return tempSaveRequired;
    }

    public boolean isErrorCode1013() {
        // Reads the field once into a local, so a concurrent setLastException between the null
        // check and getErrorCode cannot turn this into a null dereference.
        BaseException exception = this.lastException;
        return exception != null && exception.getErrorCode() == 1013;
    }

    // Parcel读取字段
    public void readFromParcel(Parcel source) {
        // Each read must mirror writeToParcel one for one; a field added to one method must go at
        // the same position in the other.
        downloadId = source.readInt();
        fileName = source.readString();
        title = source.readString();
        url = source.readString();
        savePath = source.readString();
        tempPath = source.readString();
        onlyWifi = source.readByte() != 0;
        extra = source.readString();
        chunkList = source.createTypedArrayList(KeyValuePair.CREATOR);
        sliceSize = source.readInt();
        backUpUrlArray = source.createStringArray();
        backUpUrlCodes = source.createIntArray();
        retryCount = source.readInt();
        backUpUrlRetryCount = source.readInt();
        force = source.readByte() != 0;
        allowSegmentConcurrent = source.readByte() != 0;
        executorWeight = source.readInt();
        timeoutMillis = source.readInt();
        backUpUrls = source.createStringArrayList();
        notificationEnabled = source.readByte() != 0;
        mimeType = source.readString();
        needHttpsToHttpRetry = source.readByte() != 0;
        packageName = source.readString();
        md5 = source.readString();
        retryDelayEnabled = source.readByte() != 0;
        useDefaultHttpService = source.readByte() != 0;
        chunkRunnableReuse = source.readByte() != 0;
        retryDelayTimeArray = source.readString();
        eTag = source.readString();
        curRetryTime = source.readInt();
        parseDelayRetryStatus(source.readInt());
        resumeSupported = source.readByte() != 0;
        sdkEnabled = source.readByte() != 0;
        referer = source.readString();
        backUpUrlIndex = source.readInt();
        notificationVisibility = source.readInt();
        chunkCount = source.readInt();
        // setCurBytes and setStatus create the atomics, since the Parcel constructor starts with
        // both fields null.
        setCurBytes(source.readLong());
        totalBytes = source.readLong();
        // Receives the raw code, including -5, as getStatusCode wrote it.
        setStatus(source.readInt());
        downloadTime = source.readLong();
        realDownloadTime = source.readLong();
        usingBackupUrl = source.readByte() != 0;
        httpsDowngraded = source.readByte() != 0;

        try {
            if (this.failureLog == null) {
                // The writer always sends a string, "" when empty, so the log is replaced rather
                // than appended to.
                this.failureLog = new StringBuffer(source.readString());
            } else {
                this.failureLog.delete(0, this.failureLog.length()).append(source.readString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        autoPaused = source.readByte() != 0;
        finalizeRequired = source.readByte() != 0;
        backUpUrlEnabled = source.readByte() != 0;
        originalBackUpUrls = source.createStringArrayList();
        independentProcess = source.readByte() != 0;
        parseEnqueueType(source.readInt());
        reusable = source.readByte() != 0;
        responseCode = source.readInt();
        fileHash = source.readString();
        callbackPending = source.readByte() != 0;
        userPaused = source.readByte() != 0;
        needNotify = source.readByte() != 0;
        redirected = source.readByte() != 0;
        chunkDowngradeRetry = source.readByte() != 0;
        completed = source.readByte() != 0;
        // Uses BaseException's class loader, so the exception type can be found when unparcelling.
        lastException = (BaseException) source.readParcelable(BaseException.class.getClassLoader());
        retryScheduleMinutes = source.readInt();
        auxiliaryJsonString = source.readString();
        ignoreSizeCheck = source.readByte() != 0;
        iconUrl = source.readString();
        appVersionCode = source.readInt();
        // The monitor fields are not in the Parcel themselves; they come from the extras string
        // just read.
        loadMonitorFields();
    }

    public synchronized void addTempSaveCallback(DownloadErrorListener callback) {
        // A null callback is ignored. A callback already in the list, by equals, is not added
        // twice, so it hears the outcome once. If registering throws, that callback gets error
        // 1038 at once.
        if (callback == null)
            return;
        try {
            DownloaderLogger.info(TAG, "registerTempFileSaveCallback");

            if (this.tempSaveCallbacks == null) {
                this.tempSaveCallbacks = new ArrayList<>();
            }
            if (!this.tempSaveCallbacks.contains(callback)) {
                this.tempSaveCallbacks.add(callback);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            callback.onError(new BaseException(1038,
                    DownloadUtils.buildErrorMessage(e, "registerTempFileSaveCallback")));
        }
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void updateCurBytes(long value, boolean forceSet) {
        // Without forceSet, the counter only moves forward: with 500 held, 400 leaves 500 and 600
        // sets 600. forceSet allows resets to 0.
        if (forceSet) {
            setCurBytes(value);
        } else if (value > getCurBytes()) {
            setCurBytes(value);
        }
    }

    public void setAsyncHandleStatus(AsyncHandleStatus status) {
        this.asyncHandleStatus = status;
    }

    public void setAntiHijackErrorCode(int code) {
        putExtra("anti_hijack_error_code", code);
    }

    public void resetForNewDownload(String newETag) {
        // Restart with a new validator: size, progress, chunk count and timers are reset and the
        // eTag replaced, but retry state and flags stay.
        updateCurBytes(0, true);
        setTotalBytes(0L);
        setETag(newETag);
        setChunkCount(1);
        downloadTime = 0;
        resumeNanoTime = 0;
        realDownloadTime = 0;
    }

    public void setAppVersionCode(int versionCode) {
        this.appVersionCode = versionCode;
    }

    public void setAutoPaused(boolean paused) {
        this.autoPaused = paused;
    }

    public void setByteInvalidRetryStatus(ByteInvalidRetryStatus status) {
        this.byteInvalidRetryStatus = status;
    }

    public void setCacheControl(String cacheControl) {
        // Persists at once, unlike the resume-count setters, which leave the value in memory.
        ensureCacheJson();
        try {
            cacheJson.put("cache-control", cacheControl);
            persistCacheJson();
        } catch (Exception e) {
        }
    }

    public void setChunkCount(int count) {
        this.chunkCount = count;
    }

    public void setCacheExpiredTime(long expiredTime) {
        ensureCacheJson();
        try {
            cacheJson.put("cache-control/expired_time", expiredTime);
            persistCacheJson();
        } catch (Exception e) {
        }
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isFirstDownload() {
        return firstDownload;
    }

    public void setDownloadTime(long time) {
        // Negative times are ignored, so the last valid value stays.
        if (time >= 0L) {
            this.downloadTime = time;
        }
    }

    public void setReserveWifiEnabled(boolean enabled) {
        this.reserveWifiEnabled = enabled;
    }

    public void setExtra(String extraStr) {
        this.extra = extraStr;
    }

    public void setLastException(BaseException exception) {
        this.lastException = exception;
    }

    public void setFirstDownload(boolean firstDownload) {
        this.firstDownload = firstDownload;
    }

    public void setFailedResumeCount(int count) {
        // Not persisted here; the count reaches SharedPreferences only when some later call
        // invokes persistCacheJson.
        ensureCacheJson();
        try {
            cacheJson.put("failed_resume_count", count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFirstSpeedTime(long ms) {
        putExtra("dbjson_key_first_speed_time", ms);
    }

    public void setFirstSuccess(boolean firstSuccess) {
        this.firstSuccess = firstSuccess;
    }

    public void setSdkEnabled(boolean enabled) {
        this.sdkEnabled = enabled;
    }

    public void setOriginalBackUpUrls(List<String> urls, boolean removeFirst) {
        // Stores the list and at once rebuilds backUpUrls from it, which also restarts the backup
        // index at 0 when the list is long enough.
        this.originalBackUpUrls = urls;
        rebuildBackUpUrls(removeFirst);
    }

    public void setCustomExtra(String value) {
        this.customExtra = value;
    }

    public void setResponseCode(int code) {
        this.responseCode = code;
    }

    public synchronized void setCallbackPending(boolean pending) {
        // Shares the instance lock with notifyTempSaveCallbacks, so setting the flag cannot
        // interleave with a notification pass.
        this.callbackPending = pending;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setFileHash(String hash) {
        this.fileHash = hash;
    }

    public void setId(int id) {
        this.downloadId = id;
    }

    public void setRwConcurrent(boolean enabled) {
        putExtra("rw_concurrent", enabled ? 1 : 0);
    }

    public void setLastFailedResumeTime(long time) {
        ensureCacheJson();
        try {
            cacheJson.put("last_failed_resume_time", time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLastModified(String lastModified) {
        ensureCacheJson();
        try {
            cacheJson.put("last-modified", lastModified);
            persistCacheJson();
        } catch (Exception e) {
        }
    }

    public void markLastUpdateTime() {
        // Records uptime rather than wall time, so clock changes cannot make isLastUpdateStale
        // misjudge the gap.
        lastUpdateUptime.set(SystemClock.uptimeMillis());
    }

    public void setLinkMode(int mode) {
        putExtra("link_mode", mode);
    }

    public void setLastUninsResumeTime(long time) {
        ensureCacheJson();
        try {
            cacheJson.put("last_unins_resume_time", time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setSavePathRedirected(boolean redirected) {
        putExtra("is_save_path_redirected", redirected);
    }

    public void setOnlyWifi(boolean onlyWifi) {
        this.onlyWifi = onlyWifi;
    }

    public void setName(String name) {
        this.fileName = name;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public void setNotificationVisibility(int visibility) {
        this.notificationVisibility = visibility;
    }

    public void setPackageInfo(PackageInfo info) {
        // A null info is wrapped as well, and getPackageInfo then returns null.
        this.packageInfoRef = new SoftReference<>(info);
    }

    public void setDeleteCacheOnStart(boolean delete) {
        this.deleteCacheOnStart = delete;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPreconnectLevel(int level) {
        ensureExtraJson();
        putExtra("dbjson_key_preconnect_level", level);
    }

    public void setPausedResumeCount(int count) {
        ensureCacheJson();
        try {
            cacheJson.put("paused_resume_count", count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDelayRetryStatus(DelayRetryStatus status) {
        this.delayRetryStatus = status;
    }

    public void setRetryScheduleCount(int count) {
        putExtra("retry_schedule_count", count);
    }

    public void setStatus(int statusCode) {
        // Reuses the existing counter, so threads holding it see the new value; creates one on
        // first use.
        if (this.status != null) {
            status.set(statusCode);
        } else {
            this.status = new AtomicInteger(statusCode);
        }
    }

    public void setFinalizeRequired(boolean required) {
        this.finalizeRequired = required;
    }

    public void setNotificationEnabled(boolean enabled) {
        this.notificationEnabled = enabled;
    }

    public void setBackUpUrlEnabled(boolean enabled) {
        this.backUpUrlEnabled = enabled;
    }

    public void setTempSaveRequired(boolean required) {
        this.tempSaveRequired = required;
    }

    public void setPriority(int value) {
        this.priority = value;
    }

    public void setIgnoreSizeCheck(boolean ignore) {
        this.ignoreSizeCheck = ignore;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setLastRequestTime(long time) {
        this.lastRequestTime = time;
    }

    public void setUninsResumeCount(int count) {
        ensureCacheJson();
        try {
            cacheJson.put("unins_resume_count", count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public void setPauseReserveBothFlags() {
        // 3 sets both bits: isPauseReserveOnWifi and isPauseReserveOnData both become true. The
        // mask is persisted at once.
        ensureCacheJson();
        try {
            cacheJson.put("pause_reserve_on_wifi", 3);
            persistCacheJson();
        } catch (Exception e) {
        }
    }

    public long getLastStartDownloadTime() {
        ensureExtraJson();
        return extraJson.optLong("dbjson_last_start_download_time", 0L);
    }

    public ContentValues toContentValues() {
        // Same 39 fields as bindToStatement under column names, but null strings stay null here
        // instead of "". Status goes through getStatus, so -5 is stored as -2.
        ContentValues values = new ContentValues();
        values.put("_id", downloadId);
        values.put("url", url);
        values.put("savePath", savePath);
        values.put("tempPath", tempPath);
        values.put("name", fileName);
        values.put("chunkCount", chunkCount);
        values.put("status", getStatus());
        values.put("curBytes", getCurBytes());
        values.put("totalBytes", totalBytes);
        values.put("eTag", eTag);
        values.put("onlyWifi", onlyWifi ? 1 : 0);
        values.put("force", force ? 1 : 0);
        values.put("retryCount", retryCount);
        values.put("extra", extra);
        values.put("mimeType", mimeType);
        values.put("title", title);
        values.put("notificationEnable", notificationEnabled ? 1 : 0);
        values.put("notificationVisibility", notificationVisibility);
        values.put("isFirstDownload", firstDownload ? 1 : 0);
        values.put("isFirstSuccess", firstSuccess ? 1 : 0);
        values.put("needHttpsToHttpRetry", needHttpsToHttpRetry ? 1 : 0);
        values.put("downloadTime", downloadTime);
        values.put("packageName", packageName);
        values.put("md5", md5);
        values.put("retryDelay", retryDelayEnabled ? 1 : 0);
        values.put("curRetryTime", curRetryTime);
        values.put("retryDelayStatus", delayRetryStatus.ordinal());
        values.put("defaultHttpServiceBackUp", useDefaultHttpService ? 1 : 0);
        values.put("chunkRunnableReuse", chunkRunnableReuse ? 1 : 0);
        values.put("retryDelayTimeArray", retryDelayTimeArray);
        values.put("chunkDowngradeRetry", chunkDowngradeRetry ? 1 : 0);
        values.put("backUpUrlsStr", getBackUpUrlsString());
        values.put("backUpUrlRetryCount", backUpUrlRetryCount);
        values.put("realDownloadTime", realDownloadTime);
        values.put("retryScheduleMinutes", retryScheduleMinutes);
        values.put("independentProcess", independentProcess ? 1 : 0);
        values.put("auxiliaryJsonobjectString", getAuxiliaryJsonString());
        values.put("iconUrl", iconUrl);
        values.put("appVersionCode", appVersionCode);
        return values;
    }

    public void setPauseReserveFlagsOne() {
        // Stores 1: only the Wi-Fi bit is set, so isPauseReserveOnData becomes false. The mask is
        // persisted at once.
        ensureCacheJson();
        try {
            cacheJson.put("pause_reserve_on_wifi", 1);
            persistCacheJson();
        } catch (Exception e) {
        }
    }

    public boolean advanceBackUpUrl() {
        // Walks to the next non-empty backup. For ["a", "", "c"], the first call takes index 0
        // ("a"), the second steps past the empty entry to index 2 ("c"), and the third ends at
        // index 3 and returns false.
        if (usingBackupUrl) {
            backUpUrlIndex++;
        }

        // The index is checked after the increment, so a list with no usable entry left yields
        // false, and usingBackupUrl keeps its value.
        if (backUpUrls == null || backUpUrls.size() == 0 || backUpUrlIndex < 0)
            return false;
        while (backUpUrlIndex < backUpUrls.size()) {
            String url = backUpUrls.get(backUpUrlIndex);
            if (!TextUtils.isEmpty(url)) {
                usingBackupUrl = true;
                return true;
            }
            backUpUrlIndex++;
        }
        return false;
    }

    public void updateDownloadTime() {
        // Overwrites downloadTime with the uptime elapsed since markStartTime instead of adding to
        // it. A non-positive elapsed time keeps the old value, clamped to at least 0.
        if (startUptime == 0)
            return;
        long elapsed = SystemClock.uptimeMillis() - startUptime;
        if (downloadTime < 0)
            downloadTime = 0;
        if (elapsed > 0)
            downloadTime = elapsed;
    }

    public void applyRetryDelay(int delay) {
        // The budget is retryCount on the main URL and backUpUrlRetryCount on a backup. Example:
        // retryCount 5 with delay 2 sets curRetryTime to 3, and delay 7 clamps it to 0.
        int base = usingBackupUrl ? backUpUrlRetryCount : retryCount;
        curRetryTime = base - delay;
        if (curRetryTime < 0)
            curRetryTime = 0;
    }

    public void updateResumeNanoTime(boolean isResume) {
        // Each call ends the open window. Resume at 1,000,000,000 ns, then pause at 3,500,000,000
        // ns, adds 2,500,000,000 ns, which reads as 2500 ms. A resume while a window is open adds
        // the elapsed part and opens a new window.
        long now = System.nanoTime();
        long last = this.resumeNanoTime;
        // 没暂停/恢复过
        if (last <= 0) {
            if (isResume) {
                this.resumeNanoTime = now;
            }
            return;
        }

        long delta = now - last;
        if (isResume) {
            this.resumeNanoTime = now;
        } else {
            this.resumeNanoTime = 0;
        }
        if (delta > 0) {
            this.realDownloadTime += delta;
        }
    }

    public void persistCacheJson() {
        // Writes the whole cache object under getId(). It does nothing if the cache was never
        // loaded or there is no context, and apply() writes to disk asynchronously.
        if (cacheJson == null)
            return;
        Context ctx = DownloadComponentManager.getAppContext();
        if (ctx != null) {
            ctx.getSharedPreferences("sp_download_info", Context.MODE_PRIVATE)
                    .edit()
                    .putString(Integer.toString(getId()), cacheJson.toString())
                    .apply();
        }
    }

    public void startResumeTimer() {
        // Opens a window only when none is open, so repeated calls do not shorten the measured
        // time.
        if (resumeNanoTime == 0)
            resumeNanoTime = System.nanoTime();
    }

    public void markStartTime() {
        // Uptime feeds updateDownloadTime, and the wall clock goes into the extras for
        // getLastStartDownloadTime.
        startUptime = SystemClock.uptimeMillis();
        putExtra("dbjson_last_start_download_time", System.currentTimeMillis());
    }

    public boolean isRetryErrorStatus() {
        // Uses the raw code, because getStatus reports -5 as -2 and could not tell them apart.
        return getStatusCode() == -2 || getStatusCode() == -5;
    }

    public long getLastFailedResumeTime() {
        ensureCacheJson();
        return cacheJson.optLong("last_failed_resume_time", 0);
    }

    public String getLastModified() {
        ensureCacheJson();
        String value = null;
        try {
            value = cacheJson.optString("last-modified", null);
        } catch (Exception e) {
        }
        return value;
    }

    public int getExecutorWeight() {
        return executorWeight;
    }

    public int getSliceSize() {
        return sliceSize;
    }

    public void setHttpsDowngraded(boolean downgraded) {
        this.httpsDowngraded = downgraded;
    }

    public void putExtra(String key, Object value) {
        // JSONObject.put with a null value removes the key. Put errors, such as a NaN number, are
        // swallowed. The cached text is cleared either way.
        ensureExtraJson();
        synchronized (extraJson) {
            try {
                extraJson.put(key, value);
            } catch (Exception e) {
            }
            this.auxiliaryJsonString = null;
        }
    }

    public long getLastUninsResumeTime() {
        ensureCacheJson();
        return cacheJson.optLong("last_unins_resume_time", 0);
    }

    public int getNotificationVisibility() {
        return notificationVisibility;
    }

    public void resetResumeTimer() {
        resumeNanoTime = 0;
    }

    public String getName() {
        return fileName;
    }

    public int getTimeoutMillisClamped() {
        // Any value below one second, including the unset 0, becomes 1000 ms.
        int value = timeoutMillis;
        return value < 1000 ? 1000 : value;
    }

    public String getMonitorScene() {
        return monitorScene;
    }

    public boolean isUseFreeNetwork() {
        return useFreeNetwork;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void putCacheString(String key, String value) {
        // Persists the whole cache at once, so a string put here survives a process restart.
        ensureCacheJson();
        try {
            cacheJson.put(key, value);
            persistCacheJson();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getMd5() {
        return md5;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long computeChunkSize(long contentLength) {
        // The divisor is the weight plus one, with 100 as the default. With weight 100, 101 MiB
        // gives 1 MiB. 50 bytes gives 50 / 101 = 0, so the 1 MiB fallback is returned. With weight
        // 3, 100 bytes gives 100 / 4 = 25.
        int weight = executorWeight;
        if (weight <= 0)
            weight = 100;
        weight++;
        long result = contentLength / weight;
        return result <= 0 ? ONE_MEGABYTE : result;
    }

    public void setTtMd5CheckStatus(int status) {
        putExtra("ttmd5_check_status", status);
    }

    public int getLinkMode() {
        ensureExtraJson();
        return extraJson.optInt("link_mode");
    }

    public void setCurBytes(long value) {
        // Reuses the existing counter so concurrent adders keep working on the same object.
        if (this.curBytes != null) {
            curBytes.set(value);
        } else {
            this.curBytes = new AtomicLong(value);
        }
    }

    public void setSavePath(String path) {
        this.savePath = path;
    }

    public void setExtraTag(String value) {
        this.extraTag = value;
    }

    public String getReferer() {
        return referer;
    }

    public void markUserPaused() {
        userPaused = true;
    }

    public int getId() {
        // Zero means unassigned. It asks DownloadComponentManager.getDownloadIdFromInfo and keeps
        // the result; a 0 answer is asked again on the next call.
        if (downloadId == 0) {
            downloadId = DownloadComponentManager.getDownloadIdFromInfo(this);
        }
        return downloadId;
    }

    public void setResumeSupported(boolean resumeSupported) {
        this.resumeSupported = resumeSupported;
    }

    public boolean isResumeSupported() {
        return resumeSupported;
    }

    @Override
    public String toString() {
        return "DownloadInfo{" +
                "id=" + downloadId +
                ", name='" + fileName + '\'' +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", savePath='" + savePath + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readFromParcel field for field; a Parcel carries no names.
        dest.writeInt(this.downloadId);
        dest.writeString(this.fileName);
        dest.writeString(this.title);
        dest.writeString(this.url);
        dest.writeString(this.savePath);
        dest.writeString(this.tempPath);
        dest.writeByte((byte) (this.onlyWifi ? 1 : 0));
        dest.writeString(this.extra);
        dest.writeTypedList(this.chunkList);
        dest.writeInt(this.sliceSize);
        dest.writeStringArray(this.backUpUrlArray);
        dest.writeIntArray(this.backUpUrlCodes);
        dest.writeInt(this.retryCount);
        dest.writeInt(this.backUpUrlRetryCount);
        dest.writeByte((byte) (this.force ? 1 : 0));
        dest.writeByte((byte) (this.allowSegmentConcurrent ? 1 : 0));
        dest.writeInt(this.executorWeight);
        dest.writeInt(this.timeoutMillis);
        dest.writeStringList(this.backUpUrls);
        dest.writeByte((byte) (this.notificationEnabled ? 1 : 0));
        dest.writeString(this.mimeType);
        dest.writeByte((byte) (this.needHttpsToHttpRetry ? 1 : 0));
        dest.writeString(this.packageName);
        dest.writeString(this.md5);
        dest.writeByte((byte) (this.retryDelayEnabled ? 1 : 0));
        dest.writeByte((byte) (this.useDefaultHttpService ? 1 : 0));
        dest.writeByte((byte) (this.chunkRunnableReuse ? 1 : 0));
        dest.writeString(this.retryDelayTimeArray);
        dest.writeString(this.eTag);
        dest.writeInt(this.curRetryTime);
        dest.writeInt(this.delayRetryStatus.ordinal());
        dest.writeByte((byte) (this.resumeSupported ? 1 : 0));
        dest.writeByte((byte) (this.sdkEnabled ? 1 : 0));
        dest.writeString(this.referer);
        dest.writeInt(this.backUpUrlIndex);
        dest.writeInt(this.notificationVisibility);
        dest.writeInt(this.chunkCount);
        dest.writeLong(this.getCurBytes());
        dest.writeLong(this.totalBytes);
        // Writes the raw code, so a -5 survives the trip, unlike in the row writers.
        dest.writeInt(this.getStatusCode());
        dest.writeLong(this.downloadTime);
        dest.writeLong(this.realDownloadTime);
        dest.writeByte((byte) (this.usingBackupUrl ? 1 : 0));
        dest.writeByte((byte) (this.httpsDowngraded ? 1 : 0));
        // Never writes null, which lets the reader replace the log with whatever string arrives.
        dest.writeString(this.failureLog != null ? this.failureLog.toString() : "");
        dest.writeByte((byte) (this.autoPaused ? 1 : 0));
        dest.writeByte((byte) (this.finalizeRequired ? 1 : 0));
        dest.writeByte((byte) (this.backUpUrlEnabled ? 1 : 0));
        dest.writeStringList(this.originalBackUpUrls);
        dest.writeByte((byte) (this.independentProcess ? 1 : 0));
        dest.writeInt(this.enqueueType.ordinal());
        dest.writeByte((byte) (this.reusable ? 1 : 0));
        dest.writeInt(this.responseCode);
        dest.writeString(this.fileHash);
        dest.writeByte((byte) (this.callbackPending ? 1 : 0));
        dest.writeByte((byte) (this.userPaused ? 1 : 0));
        dest.writeByte((byte) (this.needNotify ? 1 : 0));
        dest.writeByte((byte) (this.redirected ? 1 : 0));
        dest.writeByte((byte) (this.chunkDowngradeRetry ? 1 : 0));
        dest.writeByte((byte) (this.completed ? 1 : 0));
        dest.writeParcelable(this.lastException, flags);
        dest.writeInt(this.retryScheduleMinutes);
        // Serializes the current extras, rebuilding the text if a put cleared it.
        dest.writeString(this.getAuxiliaryJsonString());
        dest.writeByte((byte) (this.ignoreSizeCheck ? 1 : 0));
        dest.writeString(this.iconUrl);
        dest.writeInt(this.appVersionCode);
    }

    public DownloadInfo() {
    }

    /**
     * A null builder leaves every field at its initializer and the atomics null.
     */
    private DownloadInfo(Builder builder) {
        if (builder == null)
            return;
        this.fileName = builder.name;
        this.title = builder.title;
        this.url = builder.url;
        String path = builder.savePath;
        // An empty save path falls back to the default one. If resolving that throws, the given
        // value (null or empty) is kept.
        if (TextUtils.isEmpty(path)) {
            try {
                path = DownloadUtils.getDefaultSavePath();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        this.savePath = path;
        this.tempPath = builder.tempPath;
        // Created here, so addCurBytes and setStatus work on built tasks without a prior set.
        this.status = new AtomicInteger(0);
        this.curBytes = new AtomicLong(0);
        this.extra = builder.extra;
        this.onlyWifi = builder.onlyWifi;
        this.chunkList = builder.chunkList;
        this.sliceSize = builder.sliceSize;
        this.retryCount = builder.retryCount;
        this.backUpUrlRetryCount = builder.backUpUrlRetryCount;
        this.force = builder.force;
        this.backUpUrlArray = builder.backUpUrlArray;
        this.backUpUrlCodes = builder.backUpUrlCodes;
        this.allowSegmentConcurrent = builder.allowSegmentConcurrent;
        this.executorWeight = builder.executorWeight;
        this.timeoutMillis = builder.timeoutMillis;
        this.backUpUrls = builder.backUpUrls;
        this.notificationEnabled = builder.notificationEnabled;
        this.mimeType = builder.mimeType;
        this.needHttpsToHttpRetry = builder.needHttpsToHttpRetry;
        this.retryDelayEnabled = builder.retryDelayEnabled;
        this.retryDelayTimeArray = builder.retryDelayTimeArray;
        this.autoPaused = builder.autoPaused;
        this.finalizeRequired = builder.finalizeRequired;
        this.useDefaultHttpService = builder.useDefaultHttpService;
        this.chunkRunnableReuse = builder.chunkRunnableReuse;
        this.packageName = builder.packageName;
        this.md5 = builder.md5;
        this.resumeSupported = builder.resumeSupported;
        this.independentProcess = builder.independentProcess;
        this.enqueueType = builder.enqueueType;
        this.reusable = builder.reusable;
        this.preConnected = builder.preConnected;
        this.needNotify = builder.needNotify;
        this.redirected = builder.redirected;
        this.chunkDowngradeRetry = builder.chunkDowngradeRetry;
        this.iconUrl = builder.iconUrl;
        this.lastRequestTime = builder.lastRequestTime;
        this.deleteCacheOnStart = builder.deleteCacheOnStart;
        if (builder.downloadSetting != null) {
            putExtra("download_setting", builder.downloadSetting.toString());
        }
        // Always written, so a task built without these settings stores 0 for both keys.
        putExtra("dbjson_key_expect_file_length", builder.expectFileLength);
        putExtra("executor_group", builder.executorGroup);
        this.needSdkMonitor = builder.needSdkMonitor;
        this.monitorScene = builder.monitorScene;
        this.extraMonitorStatus = builder.extraMonitorStatus;
        this.useFreeNetwork = builder.useFreeNetwork;
        this.successfulOnce = builder.successfulOnce;
        this.eTag = builder.eTag;
        this.referer = builder.referer;
        this.priority = builder.priority;
        this.ignoreSizeCheck = builder.ignoreSizeCheck;
        this.minProgressIntervalMs = builder.minProgressIntervalMs;
        // Must run after the monitor fields are assigned above, and before the merge reloads them.
        saveMonitorFields();
        // Builder options go in last and cannot replace keys already written, such as the monitor
        // fields or "download_setting".
        mergeExtraJson(builder.options);
    }

    /**
     * Starts with null atomics; readFromParcel creates them through setCurBytes and setStatus.
     */
    protected DownloadInfo(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Reads columns by name, so order does not matter here. A missing column leaves its field at
     * the initializer, and a null cursor leaves the task empty.
     */
    public DownloadInfo(Cursor cursor) {
        if (cursor == null)
            return;

        // One try covers every column. An exception stops the remaining reads and skips
        // loadMonitorFields, while fields already read keep their values.
        try {
            int colIndex = cursor.getColumnIndex("_id");
            if (colIndex != -1) {
                this.downloadId = cursor.getInt(colIndex);
            }

            colIndex = cursor.getColumnIndex("name");
            if (colIndex != -1) {
                this.fileName = cursor.getString(colIndex);
            }

            colIndex = cursor.getColumnIndex("title");
            if (colIndex != -1) {
                this.title = cursor.getString(colIndex);
            }

            colIndex = cursor.getColumnIndex("url");
            if (colIndex != -1) {
                this.url = cursor.getString(colIndex);
            }

            colIndex = cursor.getColumnIndex("savePath");
            if (colIndex != -1) {
                this.savePath = cursor.getString(colIndex);
            }

            colIndex = cursor.getColumnIndex("tempPath");
            if (colIndex != -1) {
                this.tempPath = cursor.getString(colIndex);
            }

            colIndex = cursor.getColumnIndex("chunkCount");
            if (colIndex != -1) {
                this.chunkCount = cursor.getInt(colIndex);
            }

            colIndex = cursor.getColumnIndex("status");
            if (colIndex != -1) {
                // A missing status or byte column gives a zero counter rather than null, unlike
                // the no-argument constructor.
                this.status = new AtomicInteger(cursor.getInt(colIndex));
            } else {
                this.status = new AtomicInteger(0);
            }

            colIndex = cursor.getColumnIndex("curBytes");
            if (colIndex != -1) {
                this.curBytes = new AtomicLong(cursor.getLong(colIndex));
            } else {
                this.curBytes = new AtomicLong(0);
            }

            colIndex = cursor.getColumnIndex("totalBytes");
            if (colIndex != -1) {
                this.totalBytes = cursor.getLong(colIndex);
            }

            colIndex = cursor.getColumnIndex("eTag");
            if (colIndex != -1) {
                this.eTag = cursor.getString(colIndex);
            }

            colIndex = cursor.getColumnIndex("onlyWifi");
            if (colIndex != -1) {
                this.onlyWifi = cursor.getInt(colIndex) != 0;
            }

            colIndex = cursor.getColumnIndex("force");
            if (colIndex != -1) {
                this.force = cursor.getInt(colIndex) != 0;
            }

            colIndex = cursor.getColumnIndex("retryCount");
            if (colIndex != -1) {
                this.retryCount = cursor.getInt(colIndex);
            }

            colIndex = cursor.getColumnIndex("extra");
            if (colIndex != -1) {
                this.extra = cursor.getString(colIndex);
            }

            colIndex = cursor.getColumnIndex("mimeType");
            if (colIndex != -1) {
                this.mimeType = cursor.getString(colIndex);
            }

            colIndex = cursor.getColumnIndex("notificationEnable");
            if (colIndex != -1) {
                this.notificationEnabled = cursor.getInt(colIndex) != 0;
            }

            colIndex = cursor.getColumnIndex("notificationVisibility");
            if (colIndex != -1) {
                this.notificationVisibility = cursor.getInt(colIndex);
            }

            colIndex = cursor.getColumnIndex("isFirstDownload");
            if (colIndex != -1) {
                // Flags written by this class are 0 or 1, so == 1 and != 0 give the same answer
                // for them; any other stored number is false here.
                this.firstDownload = cursor.getInt(colIndex) == 1;
            }

            colIndex = cursor.getColumnIndex("isFirstSuccess");
            if (colIndex != -1) {
                this.firstSuccess = cursor.getInt(colIndex) == 1;
            }

            colIndex = cursor.getColumnIndex("needHttpsToHttpRetry");
            if (colIndex != -1) {
                this.needHttpsToHttpRetry = cursor.getInt(colIndex) == 1;
            }

            colIndex = cursor.getColumnIndex("downloadTime");
            if (colIndex != -1) {
                this.downloadTime = cursor.getLong(colIndex);
            }

            colIndex = cursor.getColumnIndex("packageName");
            if (colIndex != -1) {
                this.packageName = cursor.getString(colIndex);
            }

            colIndex = cursor.getColumnIndex("md5");
            if (colIndex != -1) {
                this.md5 = cursor.getString(colIndex);
            }

            colIndex = cursor.getColumnIndex("retryDelay");
            if (colIndex != -1) {
                this.retryDelayEnabled = cursor.getInt(colIndex) == 1;
            }

            colIndex = cursor.getColumnIndex("curRetryTime");
            if (colIndex != -1) {
                this.curRetryTime = cursor.getInt(colIndex);
            }

            colIndex = cursor.getColumnIndex("retryDelayStatus");
            if (colIndex != -1) {
                // Restores the enum from the stored ordinal, with NONE for unknown numbers.
                parseDelayRetryStatus(cursor.getInt(colIndex));
            }

            colIndex = cursor.getColumnIndex("defaultHttpServiceBackUp");
            if (colIndex != -1) {
                this.useDefaultHttpService = cursor.getInt(colIndex) == 1;
            }

            colIndex = cursor.getColumnIndex("chunkRunnableReuse");
            if (colIndex != -1) {
                this.chunkRunnableReuse = cursor.getInt(colIndex) == 1;
            }

            colIndex = cursor.getColumnIndex("retryDelayTimeArray");
            if (colIndex != -1) {
                this.retryDelayTimeArray = cursor.getString(colIndex);
            }

            colIndex = cursor.getColumnIndex("chunkDowngradeRetry");
            if (colIndex != -1) {
                this.chunkDowngradeRetry = cursor.getInt(colIndex) == 1;
            }

            colIndex = cursor.getColumnIndex("backUpUrlsStr");
            if (colIndex != -1) {
                // Also keeps the raw text, so a later save writes the same backup list back.
                parseBackUpUrlsString(cursor.getString(colIndex));
            }

            colIndex = cursor.getColumnIndex("backUpUrlRetryCount");
            if (colIndex != -1) {
                this.backUpUrlRetryCount = cursor.getInt(colIndex);
            }

            colIndex = cursor.getColumnIndex("realDownloadTime");
            if (colIndex != -1) {
                this.realDownloadTime = cursor.getLong(colIndex);
            }

            colIndex = cursor.getColumnIndex("retryScheduleMinutes");
            if (colIndex != -1) {
                this.retryScheduleMinutes = cursor.getInt(colIndex);
            }

            colIndex = cursor.getColumnIndex("independentProcess");
            if (colIndex != -1) {
                this.independentProcess = cursor.getInt(colIndex) == 1;
            }

            colIndex = cursor.getColumnIndex("auxiliaryJsonobjectString");
            if (colIndex != -1) {
                // Kept as text and parsed only when the extras are first needed.
                this.auxiliaryJsonString = cursor.getString(colIndex);
            }

            colIndex = cursor.getColumnIndex("iconUrl");
            if (colIndex != -1) {
                this.iconUrl = cursor.getString(colIndex);
            }

            colIndex = cursor.getColumnIndex("appVersionCode");
            if (colIndex != -1) {
                this.appVersionCode = cursor.getInt(colIndex);
            }

            // The monitor fields have no columns; they come from the extras text just read.
            loadMonitorFields();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setAutoResume(boolean autoResume) {
        putExtra("auto_resume", autoResume);
    }

    public String getTitle() {
        return title;
    }

    /** Directory the file is written in: the temp path when one is set, else the save path. */
    public String getTempPath() {
        return DownloadUtils.pickNonEmpty(savePath, tempPath);
    }

    /** The file is written under the temp name the task gave, else under its name with ".tp". */
    public String getTempName() {
        String tempName = getExtraString("temp_name");
        return TextUtils.isEmpty(tempName) ? DownloadUtils.appendTempSuffix(getFileName()) : tempName;
    }

    public String getHost() {
        // Returns null for an empty url, otherwise the host parsed by android.net.Uri, which may
        // itself be null for a URL without one.
        return TextUtils.isEmpty(url) ? null : android.net.Uri.parse(url).getHost();
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setNeedRestore(boolean needRestore) {
        this.needRestore = needRestore;
    }

    public void setNeedRetry(boolean needRetry) {
        this.needRetry = needRetry;
    }

    public void resetRetryState() {
        curRetryTime = 0;
    }

    public void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    public void setRestartPending(boolean restartPending) {
        this.restartPending = restartPending;
    }

    public void setRetryOnResume(boolean retryOnResume) {
        this.retryOnResume = retryOnResume;
    }

    public void setFileSaving(boolean fileSaving) {
        this.fileSaving = fileSaving;
    }

    public void markStreamOpened() {
        streamOpened = true;
    }

    public void setProgressSynced(boolean progressSynced) {
        this.progressSynced = progressSynced;
    }

    public boolean isAddListenerToSameTask() {
        return addListenerToSameTask;
    }

    /** A task that was running when the process stopped, found again in the database. */
    public boolean needsRecovery() {
        return StatusUtils.isDownloadingStatus(getStatus());
    }

    public boolean isDownloadingStatus() {
        return StatusUtils.isDownloadingStatus(getStatus());
    }

    /** Data may only keep coming while the task is running and not paused by the user. */
    public boolean canKeepDownloading() {
        return running && !userPaused;
    }

    /** The server gave no length, so the downloaded size cannot be checked against it. */
    public boolean isSizeUnknown() {
        return DownloadUtils.isLengthUnknown(totalBytes);
    }

    public boolean isSkipLengthCheck() {
        return isSizeUnknown();
    }

    public long getThrottleNetSpeed() {
        ensureExtraJson();
        return extraJson.optLong("throttle_net_speed");
    }

    public boolean isSpeedLimited() {
        return getThrottleNetSpeed() > 0;
    }

    /** Progress is published after this many bytes: a hundredth of the total, at least 8 KiB. */
    public long getMinBytesForProgress(long totalBytes) {
        // Example: a total of 10,000,000 bytes gives 100,000, while a total of 100,000 gives 1000,
        // which is raised to 8192.
        return Math.max(totalBytes / 100, 8 * 1024L);
    }

    public int getMinIntervalMs() {
        // Falls back to 1000 ms when the Builder set no step or a null one.
        return minProgressIntervalMs > 0 ? minProgressIntervalMs : 1000;
    }

    /** A failed task that waits for its delayed retry. */
    public boolean isPendingRetry() {
        return getStatus() == -1 && isDelayRetryWaiting();
    }

    public String getLogInfo() {
        // Calls getId, so logging a task may assign its id.
        return "id=" + getId() + " url=" + url + " cur=" + getCurBytes() + " total=" + totalBytes + " status=" + getStatus();
    }

    public boolean isDelayRetryAllowed() {
        return false;
    }

    /**
     * Collects task settings and hands them to the private DownloadInfo constructor. Named fields
     * become task fields, and the option setters go into a JSON object that is merged into the
     * extras.
     */
    public static class Builder {
        private int sliceSize;
        private String name;
        private String title;
        private String savePath;
        private boolean onlyWifi;
        private String tempPath;
        private String extra;
        private List<KeyValuePair> chunkList;
        private String[] backUpUrlArray;
        private int[] backUpUrlCodes;
        private int retryCount;
        private boolean force;
        private int backUpUrlRetryCount;
        private int executorWeight;
        private List<String> backUpUrls;
        private int timeoutMillis;
        private boolean notificationEnabled;
        private boolean needHttpsToHttpRetry;
        private String mimeType;
        private boolean autoPaused;
        private boolean finalizeRequired;
        private String packageName;
        private boolean chunkRunnableReuse;
        private String md5;
        private boolean retryDelayEnabled;
        private long expectFileLength;
        private String retryDelayTimeArray;
        private boolean resumeSupported;
        private JSONObject downloadSetting;
        private boolean preConnected;
        private boolean independentProcess;
        private boolean reusable;
        private boolean chunkDowngradeRetry;
        private String iconUrl;
        private boolean deleteCacheOnStart;
        private long lastRequestTime;
        private boolean redirected;
        private int executorGroup;
        private String monitorScene;
        private int[] extraMonitorStatus;
        private boolean useFreeNetwork;
        private boolean successfulOnce;
        /**
         * These defaults are copied into the task, overriding the task's own field initializers.
         */
        private boolean allowSegmentConcurrent = true;
        private boolean useDefaultHttpService = true;
        private EnqueueType enqueueType = EnqueueType.ENQUEUE_NONE;
        private boolean needNotify = true;
        private boolean needSdkMonitor = true;
        private String url;
        private String eTag;
        private String referer;
        private int priority;
        /**
         * True by default, so sizes go unchecked unless checkSize(true) is called.
         */
        private boolean ignoreSizeCheck = true;
        private int minProgressIntervalMs;
        // Task options that have no field of their own; kept in the extra JSON under their names.
        private final JSONObject options = new JSONObject();

        public Builder() {
        }

        public Builder(String url) {
            this.url = url;
        }

        public Builder expectFileLength(long length) {
            this.expectFileLength = length;
            return this;
        }

        public Builder sliceSize(int size) {
            this.sliceSize = size;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder enqueueType(EnqueueType type) {
            this.enqueueType = type;
            return this;
        }

        public Builder chunkList(List<KeyValuePair> list) {
            this.chunkList = list;
            return this;
        }

        public Builder onlyWifi(boolean onlyWifi) {
            this.onlyWifi = onlyWifi;
            return this;
        }

        public Builder downloadSetting(JSONObject setting) {
            this.downloadSetting = setting;
            return this;
        }

        public Builder backUpUrlCodes(int[] codes) {
            this.backUpUrlCodes = codes;
            return this;
        }

        public Builder backUpUrlArray(String[] urls) {
            this.backUpUrlArray = urls;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder lastRequestTime(long time) {
            this.lastRequestTime = time;
            return this;
        }

        public DownloadInfo build() {
            // Each call builds a new task from the current settings. The options object is shared
            // by reference and merged per build.
            return new DownloadInfo(this);
        }

        public Builder retryCount(int count) {
            this.retryCount = count;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder backUpUrls(List<String> urls) {
            this.backUpUrls = urls;
            return this;
        }

        public Builder extraMonitorStatus(int[] status) {
            this.extraMonitorStatus = status;
            return this;
        }

        public Builder force(boolean force) {
            this.force = force;
            return this;
        }

        public Builder backUpUrlRetryCount(int count) {
            this.backUpUrlRetryCount = count;
            return this;
        }

        public Builder savePath(String path) {
            this.savePath = path;
            return this;
        }

        public Builder allowSegmentConcurrent(boolean allow) {
            this.allowSegmentConcurrent = allow;
            return this;
        }

        public Builder executorWeight(int weight) {
            this.executorWeight = weight;
            return this;
        }

        public Builder needHttpsToHttpRetry(boolean retry) {
            this.needHttpsToHttpRetry = retry;
            return this;
        }

        public Builder timeoutMillis(int millis) {
            this.timeoutMillis = millis;
            return this;
        }

        public Builder tempPath(String path) {
            this.tempPath = path;
            return this;
        }

        public Builder notificationEnabled(boolean enabled) {
            this.notificationEnabled = enabled;
            return this;
        }

        public Builder executorGroup(int group) {
            this.executorGroup = group;
            return this;
        }

        public Builder extra(String extra) {
            this.extra = extra;
            return this;
        }

        public Builder autoPaused(boolean paused) {
            this.autoPaused = paused;
            return this;
        }

        public Builder mimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder finalizeRequired(boolean required) {
            this.finalizeRequired = required;
            return this;
        }

        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder useDefaultHttpService(boolean useDefault) {
            this.useDefaultHttpService = useDefault;
            return this;
        }

        public Builder needSdkMonitor(boolean need) {
            this.needSdkMonitor = need;
            return this;
        }

        public Builder needNotify(boolean need) {
            this.needNotify = need;
            return this;
        }

        public Builder redirected(boolean redirected) {
            this.redirected = redirected;
            return this;
        }

        public Builder deleteCacheOnStart(boolean delete) {
            this.deleteCacheOnStart = delete;
            return this;
        }

        public Builder useFreeNetwork(boolean useFree) {
            this.useFreeNetwork = useFree;
            return this;
        }

        public Builder successfulOnce(boolean successfulOnce) {
            this.successfulOnce = successfulOnce;
            return this;
        }

        public Builder chunkRunnableReuse(boolean reuse) {
            this.chunkRunnableReuse = reuse;
            return this;
        }

        public Builder retryDelayTimeArray(String timeArray) {
            this.retryDelayTimeArray = timeArray;
            return this;
        }

        public Builder retryDelayEnabled(boolean enabled) {
            this.retryDelayEnabled = enabled;
            return this;
        }

        public Builder iconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
            return this;
        }

        public Builder resumeSupported(boolean supported) {
            this.resumeSupported = supported;
            return this;
        }

        public Builder preConnected(boolean preConnected) {
            this.preConnected = preConnected;
            return this;
        }

        public Builder independentProcess(boolean independent) {
            this.independentProcess = independent;
            return this;
        }

        public Builder reusable(boolean reusable) {
            this.reusable = reusable;
            return this;
        }

        public Builder monitorScene(String scene) {
            this.monitorScene = scene;
            return this;
        }

        public Builder chunkDowngradeRetry(boolean downgrade) {
            this.chunkDowngradeRetry = downgrade;
            return this;
        }

        public Builder md5(String md5) {
            this.md5 = md5;
            return this;
        }

        public Builder etag(String eTag) {
            this.eTag = eTag;
            return this;
        }

        public Builder referer(String referer) {
            this.referer = referer;
            return this;
        }

        public Builder priorityLevel(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder checkSize(boolean check) {
            // Stored inverted: checkSize(true) sets ignoreSizeCheck to false.
            this.ignoreSizeCheck = !check;
            return this;
        }

        public Builder minProgressStep(ProgressStep step) {
            // A null step gives 0, which getMinIntervalMs turns into 1000 ms.
            this.minProgressIntervalMs = step == null ? 0 : step.intervalMillis;
            return this;
        }

        private Builder option(String key, Object value) {
            try {
                // JSONObject.wrap turns arrays such as int[] into a JSONArray and passes strings,
                // numbers and booleans through. Putting null removes the key.
                options.put(key, JSONObject.wrap(value));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder autoResume(boolean autoResume) {
            // Same key that DownloadInfo.setAutoResume writes later.
            return option("auto_resume", autoResume);
        }

        public Builder bufferSize(int bufferSize) {
            return option("buffer_size", bufferSize);
        }

        public Builder cookie(String cookie) {
            return option("cookie", cookie);
        }

        public Builder disableSsl(boolean disableSsl) {
            return option("disable_ssl", disableSsl);
        }

        public Builder extension(String extension) {
            return option("extension", extension);
        }

        public Builder forceRetry(boolean forceRetry) {
            return option("force_retry", forceRetry);
        }

        public Builder ignoreDiskSpace(boolean ignore) {
            return option("ignore_disk_space", ignore);
        }

        public Builder maxProgressDelay(int delay) {
            return option("max_progress_delay", delay);
        }

        public Builder needDeleteLocal(boolean delete) {
            return option("need_delete_local", delete);
        }

        public Builder needDeleteOnFail(boolean delete) {
            return option("need_delete_on_fail", delete);
        }

        public Builder needEtag(boolean needEtag) {
            return option("need_etag", needEtag);
        }

        public Builder needRangeHeader(boolean need) {
            return option("need_range_header", need);
        }

        public Builder noSpaceCheck(boolean skip) {
            return option("no_space_check", skip);
        }

        public Builder origin(String origin) {
            return option("origin", origin);
        }

        public Builder rangeIndexes(int[] indexes) {
            // The array is wrapped into a JSON array, so it serializes with the extras.
            return option("range_indexes", indexes);
        }

        public Builder recursive(boolean recursive) {
            return option("recursive", recursive);
        }

        public Builder retryDelay(int delay) {
            return option("retry_delay", delay);
        }

        public Builder skipSize(boolean skip) {
            return option("skip_size", skip);
        }

        public Builder tempName(String tempName) {
            // Read by getTempName; an empty or absent value makes the task derive the temp name
            // from the file name.
            return option("temp_name", tempName);
        }

        public Builder supportHttp2(boolean support) {
            return option("support_http2", support);
        }

        public Builder userAgent(String userAgent) {
            return option("user_agent", userAgent);
        }
    }
}
