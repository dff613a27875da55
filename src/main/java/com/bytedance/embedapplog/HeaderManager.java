/*
 * Builds and keeps the JSON header of device and app fields used by the logger. loadHeader fills a
 * list of header providers on its first call, runs them on a merged copy of the current header and
 * then assigns that copy as the header. The header counts as loaded only when every non-optional
 * provider is ready and the required keys are non-empty. Later changes (registration ids, custom
 * fields, server ab config, OAID) go through updateHeader, which builds a new object and assigns
 * it. Registration results also go to SharedPreferences, so the stored version code can be
 * compared against the header's on later calls.
 */
package com.bytedance.embedapplog;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderManager {
    /**
     * Each of these must be a non-empty string in the header after all providers run, or loaded
     * stays false.
     */
    private static final String[] REQUIRED_KEYS = {"channel", "package", "app_version"};
    private final Context context;
    private final Config config;
    private final SharedPreferences prefs;
    /**
     * Filled on the first loadHeader call; the list itself is the lock for that fill.
     */
    private final ArrayList<BaseHeaderProvider> headerItems = new ArrayList<BaseHeaderProvider>(32);
    /**
     * Counts loadHeader passes where every required provider left not ready threw
     * SecurityException; once above 10, such a provider is marked ready so it stops blocking the
     * load.
     */
    private int loadFailCount = 0;
    @NonNull
    private JSONObject header;
    /**
     * Set by each loadHeader pass; getHeaderIfLoaded and the version getters depend on it.
     */
    private boolean loaded;

    public HeaderManager(Context context, Config config) {
        this.context = context;
        this.config = config;
        // These prefs hold version_code and the register_time and ids written by saveRegisterInfo.
        this.prefs = config.getStatsPrefs();
        header = new JSONObject();
        OaidHelper.init(context);
    }

    /**
     * Joins with commas and no trailing separator, so an empty set gives "". Order follows the
     * set's iterator, so for a HashSet it need not match the original order.
     */
    private String joinSet(Set<String> existedAbVidSet) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = existedAbVidSet.iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next());
            if (iterator.hasNext()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Null and empty strings are skipped, so the key stays absent rather than holding "".
     */
    static void putIfNotEmpty(JSONObject js, String name, String st) throws JSONException {
        if (!TextUtils.isEmpty(st)) {
            js.put(name, st);
        }
    }

    /**
     * Outside the main process, a provider flagged syncFromSub is reloaded on every loadHeader
     * pass even when it is ready.
     */
    private boolean needSyncFromSub(BaseHeaderProvider headerProvider) {
        boolean r = !config.isMainProcess() && headerProvider.syncFromSub;
        if (TeaLog.logEnabled) {
            TeaLog.debug("needSyncFromSub " + headerProvider + " " + r, null);
        }
        return r;
    }

    /**
     * Accepts 13 to 128 characters, each a hex digit of either case or '-'. Null counts as length
     * 0 and fails. For example, "0123456789ab" (12 chars) fails and "0123456789abc" passes.
     */
    static boolean isValidDeviceId(String deviceId) {
        int length = deviceId != null ? deviceId.length() : 0;
        if (length < 13 || length > 128) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            char c = deviceId.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'F') && c != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * Prunes the header's ab_version so it keeps only vids that the server config still serves.
     */
    private synchronized void updateAbVersion(JSONObject abconfig) {
        if (abconfig == null) {
            TeaLog.warn("null abconfig", null);
            return;
        }

        String abVersion = getHeader().optString("ab_version");
        if (TextUtils.isEmpty(abVersion)) {
            return;
        }

        // ab_version is comma separated; empty pieces from ",," or a trailing comma are dropped.
        String[] abVersioinSplit = abVersion.split(",");
        Set<String> existedAbVidSet = new HashSet<>();
        for (String abVid : abVersioinSplit) {
            if (!TextUtils.isEmpty(abVid)) {
                existedAbVidSet.add(abVid);
            }
        }

        // Each key maps to an object whose "vid" is collected. A key whose value is not a JSON
        // object throws, is logged and is skipped.
        Iterator<String> keys = abconfig.keys();
        Set<String> servedAbVidSet = new HashSet<>();
        while (keys.hasNext()) {
            Object key = keys.next();
            if (key instanceof String) {
                String item = (String) key;
                if (!TextUtils.isEmpty(item)) {
                    try {
                        String servedAbVid = abconfig.getJSONObject(item).optString("vid");
                        servedAbVidSet.add(servedAbVid);
                    } catch (JSONException e) {
                        TeaLog.printError(e);
                    }
                }
            }
        }

        // Example: header "1,2,3" and served {2,3,4} leaves {2,3}, which is written back as "2,3"
        // or "3,2".
        existedAbVidSet.retainAll(servedAbVidSet);
        updateHeader("ab_version", joinSet(existedAbVidSet));
    }

    /**
     * Rejects null, empty, "unknown" and "null" in any case, and any string made only of '0' such
     * as "0" or "0000".
     */
    public static boolean isValidValue(final String data) {
        if (TextUtils.isEmpty(data)) {
            return false;
        }
        if ("unknown".equalsIgnoreCase(data) || "Null".equalsIgnoreCase(data)) {
            return false;
        }
        boolean allZero = true;
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) != '0') {
                allZero = false;
                break;
            }
        }
        return !allZero;
    }

    /**
     * Treats the value as changed when it is not equals to the stored entry, or when it is null
     * and an entry exists. A new object is merged from the old one under the instance lock and
     * then assigned. JSONObject.put with a null value removes the key, so null deletes the field.
     */
    private boolean updateHeader(final String name, final Object value) {
        Object old = getHeader().opt(name);
        boolean different = (value != null && !value.equals(old)) || (value == null && old != null);

        if (different) {
            synchronized (HeaderManager.this) {
                try {
                    JSONObject newHeader = new JSONObject();
                    ConfigComparator.mergeJson(newHeader, header);
                    newHeader.put(name, value);
                    header = newHeader;
                } catch (JSONException e) {
                    TeaLog.printError(e);
                }
            }
            different = true;
        }

        TeaLog.debug("updateHeader, " + name + ", " + old + ", " + value, null);
        return different;
    }

    @NonNull
    private JSONObject getHeader() {
        return header;
    }

    /**
     * Applies a registration response. An invalid device id fires a tt_fetch_did_error event
     * carrying the raw response. Each valid id that changed goes into both the header and the
     * prefs. The observer then gets the old and new values. Returns true only when both the device
     * id and the install id are valid; ssid is not required.
     */
    public boolean saveRegisterInfo(JSONObject registerRet, String deviceId, String installId, String ssid) {
        if (TeaLog.logEnabled) {
            TeaLog.debug("saveRegisterInfo, " + deviceId + ", " + installId + ", " + ssid + ", " + registerRet, null);
        }
        boolean validDeviceId = isValidValue(deviceId);
        boolean validInstallId = isValidValue(installId);
        try {
            boolean validSsid = isValidValue(ssid);
            // Stores the header's version_code when it differs; getDeviceIdState later compares
            // the two to choose state 1 or 2.
            int oldVersionCode = prefs.getInt("version_code", 0);
            int versionCode = getHeader().optInt("version_code", 0);
            SharedPreferences.Editor editor = prefs.edit();

            if (oldVersionCode != versionCode) {
                editor.putInt("version_code", versionCode);
            }

            if (validDeviceId) {
                long now = System.currentTimeMillis();
                editor.putLong("register_time", now);
                // register_time is refreshed on every valid device id, even when the id itself is
                // unchanged.
                updateHeader("register_time", now);
            } else if (!validDeviceId) {
                JSONObject params = new JSONObject();
                params.put("response", registerRet);
                AppLog.onEventV3("tt_fetch_did_error", params);
            }

            // Each old value is read before its update so the observer receives the previous id.
            String oldDeviceId = getHeader().optString("device_id", "");
            boolean changed = false;
            // The header update runs only for a valid value, and the prefs are written only when
            // updateHeader reports a change.
            if (validDeviceId && updateHeader("device_id", deviceId)) {
                editor.putString("device_id", deviceId);
                changed = true;
            }
            String oldInstallId = getHeader().optString("install_id", "");
            if (validInstallId && updateHeader("install_id", installId)) {
                editor.putString("install_id", installId);
                changed = true;
            }
            String oldSsid = getHeader().optString("ssid", "");
            if (validSsid && updateHeader("ssid", ssid)) {
                editor.putString("ssid", ssid);
                changed = true;
            }
            AppLog.getDataObserver().onIdChanged(changed, oldDeviceId, deviceId, oldInstallId,
                    installId, oldSsid, ssid);
            // Reached only when no JSONException was thrown; otherwise the staged edits are never
            // applied.
            editor.apply();
        } catch (JSONException e) {
            TeaLog.printError(e);
        }

        return validDeviceId && validInstallId;
    }

    /**
     * Returns defT when the key is absent. Otherwise it returns the stored object cast unchecked
     * to T, so a type mismatch appears as a ClassCastException where the caller uses the result.
     */
    @Nullable
    public <T> T getValue(String key, T defT) {
        JSONObject header = getHeader();
        Object val = null;
        if (header != null) {
            Object raw = header.opt(key);
            if (raw != null) {
                val = raw;
            }
        }
        if (val == null) {
            return defT;

        } else {
            return (T) val;
        }
    }

    @Nullable
    public JSONObject getHeaderIfLoaded() {
        return loaded ? getHeader() : null;
    }

    /**
     * Merges the map over the existing "custom" object and skips empty keys. A null or empty map
     * leaves custom null, which removes "custom" from the header and passes null to
     * saveHeaderCustom when an entry existed.
     */
    public void setCustomHeader(HashMap<String, Object> map) {
        JSONObject custom = null;
        if (map != null && !map.isEmpty()) {
            try {
                custom = new JSONObject();
                JSONObject oldCustom = getHeader().optJSONObject("custom");
                if (oldCustom != null) {
                    ConfigComparator.mergeJson(custom, oldCustom);
                }
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String k = entry.getKey();
                    if (!TextUtils.isEmpty(k)) {
                        custom.put(k, entry.getValue());
                    }
                }
            } catch (JSONException e) {
                TeaLog.printError(e);
            }
        }
        if (updateHeader("custom", custom)) {
            config.saveHeaderCustom(custom);
        }
    }

    /**
     * Stores the server config first, then prunes ab_version against the vids it serves.
     */
    public void updateHeaderFromServer(JSONObject configJs) {
        config.setAbConfig(configJs);
        updateAbVersion(configJs);
    }

    /**
     * Returns null until loaded. An OAID that became known after the header loaded joins the
     * header's "oaid" here. When an oaid string is found, returns a copy whose "oaid" holds that
     * string. Otherwise returns the loaded header itself.
     */
    @Nullable
    public JSONObject getHeaderWithOaid() {
        JSONObject header = getHeaderIfLoaded();
        if (header != null) {
            try {
                JSONObject oaidJsonObject = header.optJSONObject("oaid");
                // OaidHelper is asked only when the header holds no "oaid" object.
                Map<String, String> fetched = oaidJsonObject == null ? OaidHelper.getOaid(0) : null;
                if (fetched != null) {
                    oaidJsonObject = new JSONObject(fetched);
                    // Stores the fetched object in the header so later calls find it and skip the
                    // fetch.
                    updateHeader("oaid", oaidJsonObject);
                }
                String oaid = OaidHelper.getOaidId(oaidJsonObject);
                if (!TextUtils.isEmpty(oaid)) {
                    // The flat string goes into a separate object, so the stored "oaid" object in
                    // the header is not replaced.
                    JSONObject header2 = new JSONObject();
                    ConfigComparator.mergeJson(header2, header);
                    header2.put("oaid", oaid);
                    return header2;
                }
            } catch (Exception e) {
                TeaLog.printError(e);
            }
        }
        return header;
    }

    /**
     * If the loaded header lacks version_code, runs up to three more full loadHeader passes.
     * Returns -1 when the header is still unloaded or lacks the value.
     */
    public int getVersionCode() {
        int versionCode = -1;
        if (loaded) {
            versionCode = getHeader().optInt("version_code", -1);
        }
        for (int i = 0; i < 3 && versionCode == -1; i++) {
            loadHeader();
            if (loaded) {
                versionCode = getHeader().optInt("version_code", -1);
            }
        }
        return versionCode;
    }

    /**
     * Same retry pattern as getVersionCode, returning null when app_version is still unavailable.
     */
    public String getAppVersion() {
        String appVersion = null;
        if (loaded) {
            appVersion = getHeader().optString("app_version", null);
        }
        for (int i = 0; i < 3 && appVersion == null; i++) {
            loadHeader();
            if (loaded) {
                appVersion = getHeader().optString("app_version", null);
            }
        }
        return appVersion;
    }

    public boolean loadHeader() {
        synchronized (headerItems) {
            if (headerItems.size() == 0) {
                headerItems.add(new ConstHeaderItem());
                headerItems.add(new PackageHeaderItem(context));
                headerItems.add(new ConfigHeaderItem(context, config));
                headerItems.add(new BuildHeaderItem(context));
                headerItems.add(new NetworkHeaderItem(context));
                headerItems.add(new McHeaderItem(context, config));
                headerItems.add(new DisplayHeaderItem(context));
                headerItems.add(new LocaleHeaderItem(context));
                headerItems.add(new DeviceIdHeaderItem(context, config));
                headerItems.add(new TimezoneHeaderItem());
                headerItems.add(new UserHeaderItem(config));
                headerItems.add(new TelephonyInfo(context, config));
                headerItems.add(new RomHeaderItem(context));
                headerItems.add(new OaidHeaderItem(context, config));
                headerItems.add(new SensitiveHeaderItem(context, config));
                headerItems.add(new AbHeaderItem(context, config));
                headerItems.add(new CustomHeaderItem(context, config));
            }
        }

        JSONObject header = getHeader();
        JSONObject did = new JSONObject();
        // Providers write into did, a merged copy of the header. The copy becomes the header at
        // the end whether or not the load succeeds.
        ConfigComparator.mergeJson(did, header);

        boolean load = true;
        int permissionFailCount = 0;
        int needPermissionTotalCount = 0;
        for (BaseHeaderProvider headItem : headerItems) {
            // Skips a ready provider unless it reloads every time or must sync from a sub-process.
            if (headItem.ready && !headItem.reloadEveryTime && !needSyncFromSub(headItem)) {
                continue;
            }

            try {
                // A JSONException leaves the provider's ready flag as it was.
                headItem.ready = headItem.load(did);
            } catch (JSONException e) {
                TeaLog.printError(e);
            } catch (SecurityException e) {
                if (!headItem.optional) {
                    ++permissionFailCount;
                    TeaLog.warn("loadHeader, " + loadFailCount, e);
                    // give up on this item after repeated permission failures
                    if (!headItem.ready && loadFailCount > 10) {
                        headItem.ready = true;
                    }
                }
            }
            // Counts required providers still not ready. If every one of them threw
            // SecurityException in this pass, the pass counts as a permission failure below.
            if (!headItem.ready && !headItem.optional) {
                ++needPermissionTotalCount;
            }
            load &= headItem.ready || headItem.optional;
        }

        if (load) {
            // Even with all providers ready, an empty channel, package or app_version keeps load
            // false.
            for (String name : REQUIRED_KEYS) {
                load &= !TextUtils.isEmpty(did.optString(name));
            }
            String id = did.optString("user_unique_id", null);
            if (!TextUtils.isEmpty(id)) {
                try {
                    did.put("user_unique_id", id);
                } catch (JSONException e) {
                }
            }
        }
        // Assigned even when not loaded, so getters such as getDeviceId still see what the ready
        // providers wrote.
        this.header = did;
        loaded = load;
        if (TeaLog.logEnabled) {
            TeaLog.debug("loadHeader, " + loaded + ", " + loadFailCount + ", " + this.header.toString(), null);
        } else {
            TeaLog.info("loadHeader, " + loaded + ", " + loadFailCount, null);
        }

        // Example: two required providers are not ready and both threw SecurityException, so
        // loadFailCount rises by 1. With a valid device id in the header it rises by 11 instead,
        // so on the next pass a failing provider is marked ready.
        if (permissionFailCount > 0 && permissionFailCount == needPermissionTotalCount) {
            ++loadFailCount;
            if (getDeviceIdState() != 0) {
                loadFailCount += 10;
            }
        }

        if (loaded) {
            // The observer is notified on every successful load, not only when an id changes.
            AppLog.getDataObserver().onIdLoaded(getDeviceId(), getInstallId(), getSsid());
        }
        return loaded;
    }

    public String getDeviceId() {
        return getHeader().optString("device_id", "");
    }

    public String getUserUniqueId() {
        return getHeader().optString("user_unique_id", "");
    }

    public String getInstallId() {
        return getHeader().optString("install_id", "");
    }

    // 0: no valid did, 1: valid did and same version code, 2: valid did but version code changed
    public int getDeviceIdState() {
        String did = getHeader().optString("device_id", "");
        String iid = getHeader().optString("install_id", "");
        if (isValidValue(did)) {
            int oldVersionCode = prefs.getInt("version_code", 0);
            // If neither value was ever set, the prefs default of 0 and the header default of -1
            // differ, giving state 2.
            int registerRetVersionCode = getHeader().optInt("version_code", -1);
            if (oldVersionCode == registerRetVersionCode) {
                return 1;
            }
            return 2;
        }
        return 0;
    }

    public String getSsid() {
        return getHeader().optString("ssid", "");
    }

    public long getRegisterTime() {
        return getHeader().optLong("register_time", 0);
    }

    public String getAbSdkVersion() {
        return getHeader().optString("ab_sdk_version", "");
    }
}
