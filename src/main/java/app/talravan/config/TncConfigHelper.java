package app.talravan.config;

import app.net.queue.ErrorReporter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds the domain config that the TNC fetch brings. The config's "host_map" ({"from.host":
 * "to.host"}) moves a URL from one host to another; the config is saved, so a later start and
 * the other processes load it again.
 */
public class TncConfigHelper {
    private static final String PREFS_NAME = "tnc_config";
    private static final String KEY_CONFIG = "config";
    private static final TncConfigHelper INSTANCE = new TncConfigHelper();

    private volatile ConfigHandler configHandler;
    private volatile ProbeConfig config;

    public static TncConfigHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Until init, getConfigHandler is null and transform changes nothing.
     */
    public void init(Context context, boolean mainProcess) {
        configHandler = new ConfigHandler(context.getApplicationContext(), mainProcess);
    }

    public ConfigHandler getConfigHandler() {
        return configHandler;
    }

    /**
     * Returns url with its host replaced when the config maps that host, else url itself.
     */
    public String transform(String url) {
        ProbeConfig current = config;
        if (current == null || current.hostMap == null || TextUtils.isEmpty(url)) {
            return url;
        }
        String host = Uri.parse(url).getHost();
        String target = host == null ? null : current.hostMap.get(host);
        if (TextUtils.isEmpty(target)) {
            return url;
        }
        int start = url.indexOf(host, url.indexOf("://") + 3);
        return url.substring(0, start) + target + url.substring(start + host.length());
    }

    private static ProbeConfig parse(JSONObject data) {
        ProbeConfig parsed = new ProbeConfig();
        JSONObject hosts = data.optJSONObject("host_map");
        if (hosts != null) {
            parsed.hostMap = new HashMap<String, String>();
            for (Iterator<String> it = hosts.keys(); it.hasNext(); ) {
                String from = it.next();
                parsed.hostMap.put(from, hosts.optString(from));
            }
        }
        return parsed;
    }

    /**
     * Saves and loads the config. Outside the main process the saved copy is read through
     * MODE_MULTI_PROCESS, so fetch sees what the main process saved since.
     */
    public class ConfigHandler {
        private final Context context;
        private final boolean mainProcess;

        ConfigHandler(Context context, boolean mainProcess) {
            this.context = context;
            this.mainProcess = mainProcess;
        }

        public void save(JSONObject data) {
            preferences().edit().putString(KEY_CONFIG, data.toString()).apply();
            config = parse(data);
        }

        /**
         * Keeps the config in memory when nothing readable is saved.
         */
        public void load() {
            String saved = preferences().getString(KEY_CONFIG, null);
            if (saved == null) {
                return;
            }
            try {
                config = parse(new JSONObject(saved));
            } catch (JSONException e) {
                ErrorReporter.report(e, "saved tnc config unreadable");
            }
        }

        public void fetch() {
            load();
        }

        @SuppressWarnings("deprecation")
        private SharedPreferences preferences() {
            return context.getSharedPreferences(PREFS_NAME,
                    mainProcess ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        }
    }
}
