/*
 * Reads settings from a chain of JSON objects in which a task object falls back to the global one,
 * and each getter reads the key from the first object on the chain that holds it. The global
 * object is built lazily from DownloadComponentManager.getSettingsJson and kept until refresh.
 * Task objects found by download id are cached per id, while those built from JSON are not. Many
 * methods are aliases of obtainGlobal, obtain or the opt getters.
 */
package sdk.download.core.common.base.setting;

import android.text.TextUtils;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadDao;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import org.json.JSONObject;

/**
 * Downloader settings read from JSON: the global object of the settings provider, and per task
 * the task's own "download_setting" object over it. A key the task does not set falls back to
 * the global value, then to the caller's default.
 */
public class DownloadSettings {
    private static volatile DownloadSettings global;
    /**
     * Cache of task objects by download id, guarded by locking on the array itself rather than on
     * the class.
     */
    private static final SparseArray<DownloadSettings> taskSettings = new SparseArray<>();

    private final JSONObject json;
    private final DownloadSettings fallback;

    private DownloadSettings(JSONObject json, DownloadSettings fallback) {
        // A null object becomes empty, so lookups need no null check.
        this.json = json != null ? json : new JSONObject();
        this.fallback = fallback;
    }

    public static DownloadSettings obtainGlobal() {
        DownloadSettings settings = global;
        // Double-checked: the lock is taken only while the global object is missing, and the
        // second check stops two threads from both building it.
        if (settings == null) {
            synchronized (DownloadSettings.class) {
                if (global == null) {
                    global = new DownloadSettings(DownloadComponentManager.getSettingsJson(), null);
                }
                settings = global;
            }
        }
        return settings;
    }

    public static DownloadSettings getGlobal() {
        return obtainGlobal();
    }

    public static DownloadSettings global() {
        return obtainGlobal();
    }

    public static DownloadSettings getInstance() {
        return obtainGlobal();
    }

    public static DownloadSettings getGlobalSettings() {
        return obtainGlobal();
    }

    public static DownloadSettings obtain(JSONObject taskJson) {
        // A task object takes the global object current at this call as its fallback and keeps it,
        // even after refresh replaces the global one.
        return taskJson == null ? obtainGlobal() : new DownloadSettings(taskJson, obtainGlobal());
    }

    public static DownloadSettings obtain(String taskJson) {
        if (TextUtils.isEmpty(taskJson)) {
            return obtainGlobal();
        }
        try {
            return obtain(new JSONObject(taskJson));
        } catch (Exception e) {
            return obtainGlobal();
        }
    }

    /**
     * The lock is released during the database read, so two callers may both build an object for
     * one id; the later put replaces the earlier.
     */
    public static DownloadSettings obtain(int downloadId) {
        synchronized (taskSettings) {
            DownloadSettings settings = taskSettings.get(downloadId);
            if (settings != null) {
                return settings;
            }
        }
        DownloadDao dao = DownloadComponentManager.getDownloadDataCache();
        // Id 0 or no data cache skips the lookup; a global result here is not cached, so the next
        // call for the id repeats the lookup.
        DownloadInfo info = downloadId == 0 || dao == null ? null : dao.findInfoByIndex(downloadId);
        if (info == null || TextUtils.isEmpty(info.getDownloadSetting())) {
            return obtainGlobal();
        }
        DownloadSettings settings = obtain(info.getDownloadSetting());
        synchronized (taskSettings) {
            taskSettings.put(downloadId, settings);
        }
        return settings;
    }

    public static DownloadSettings getSettings(int downloadId) {
        return obtain(downloadId);
    }

    /** Drops the cached objects, so the next read sees the provider's current settings. */
    public static void refresh() {
        synchronized (DownloadSettings.class) {
            global = null;
        }
        synchronized (taskSettings) {
            taskSettings.clear();
        }
    }

    public static void clearSettings(int downloadId) {
        synchronized (taskSettings) {
            taskSettings.remove(downloadId);
        }
    }

    private boolean has(String key) {
        return json.has(key) || (fallback != null && fallback.has(key));
    }

    /**
     * Returns the json of the first object holding the key, else the last object's; for example,
     * task {"a":1} over global {"a":2,"b":3} gives optInt("a") 1, optInt("b") 3, and optInt("c",
     * 7) gives 7.
     */
    private JSONObject source(String key) {
        return json.has(key) || fallback == null ? json : fallback.source(key);
    }

    public int optInt(String key) {
        return optInt(key, 0);
    }

    public int optInt(String key, int defaultValue) {
        return source(key).optInt(key, defaultValue);
    }

    public int getInt(String key) {
        return optInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return optInt(key, defaultValue);
    }

    public long optLong(String key) {
        return optLong(key, 0L);
    }

    public long optLong(String key, long defaultValue) {
        return source(key).optLong(key, defaultValue);
    }

    public String optString(String key) {
        return optString(key, "");
    }

    public String optString(String key, String defaultValue) {
        return has(key) ? source(key).optString(key, defaultValue) : defaultValue;
    }

    public String getString(String key) {
        return optString(key, "");
    }

    public JSONObject optJSONObject(String key) {
        return source(key).optJSONObject(key);
    }

    /** Accepts true/false as well as 1/0. */
    public boolean optBoolean(String key, boolean defaultValue) {
        if (!has(key)) {
            return defaultValue;
        }
        Object value = source(key).opt(key);
        // A number counts as true only when its int value is 1, so 2 gives false and 1.9 gives
        // true; other values go through JSONObject.optBoolean.
        if (value instanceof Number) {
            return ((Number) value).intValue() == 1;
        }
        return source(key).optBoolean(key, defaultValue);
    }

    public boolean optBoolean(String key) {
        return optBoolean(key, false);
    }

    public boolean getBoolean(String key) {
        return optBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return optBoolean(key, defaultValue);
    }

    public boolean isEnabled(String key) {
        return optBoolean(key, false);
    }

    public boolean isFeatureEnabled(String key) {
        return optBoolean(key, false);
    }
}
