/*
 * Holds the SDK settings: values fixed in InitConfig, plus server-pushed values that setConfig
 * checks and saves. Those saved values go into three private SharedPreferences files, for stats,
 * custom header and session data. Getters read the files with defaults, so after a restart they
 * return the last saved values even before setConfig runs again. The in-memory config object is
 * set only by setConfig. The AB configuration is parsed from its stored string once and cached
 * until setAbConfig replaces it. The many short-named methods return InitConfig values unchanged.
 */
package com.bytedance.embedapplog;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class Config {
	private final Context context;
	private final InitConfig initConfig;
	/**
	 * Holds the custom header, the stored AB configuration, ab_version, ab_sdk_version and
	 * user_unique_id.
	 */
	private final SharedPreferences customPrefs;
	/**
	 * Holds server config values, user_agent, event_seq and the register ids that
	 * DeviceIdHeaderItem reads.
	 */
	private final SharedPreferences statsPrefs;
	/**
	 * Holds the last session day and the session order.
	 */
	private final SharedPreferences sessionPrefs;

	public Config(Context context, InitConfig options) {
		this.context = context;
		this.initConfig = options;
		this.statsPrefs = context.getSharedPreferences("embed_applog_stats", Context.MODE_PRIVATE);
		this.customPrefs = context.getSharedPreferences("embed_header_custom", Context.MODE_PRIVATE);
		this.sessionPrefs = context.getSharedPreferences("embed_last_sp_session", Context.MODE_PRIVATE);
	}

	public String OooO() {
		return initConfig.OooOo0o();
	}
	/**
	 * @return 获取 USER AGENT
	 */
	@Nullable
	String getUserAgent() {
		return statsPrefs.getString("user_agent", null);
	}

	public String OooO0OO() {
		return initConfig.OooOOo0();
	}

	public int OooO0Oo() {
		return initConfig.OooOo00();
	}

	public int OooO0o() {
		return initConfig.OooOo0O();
	}

	public int OooO0o0() {
		return initConfig.OooOo0();
	}

	public String OooO0oO() {
		return initConfig.OooOOo();
	}

	public String OooO0oo() {
		return initConfig.OooOOoo();
	}

	public String OooOO0() {
		return initConfig.OooOoO0();
	}

	public String OooOO0O() {
		return initConfig.OooOoO();
	}

	public String OooOO0o() {
		return initConfig.OooOoOO();
	}

	public boolean isUdidFromTelephony() {
		return initConfig.isUdidFromTelephony();
	}

	public String getUdid() {
		// Gives "" instead of null, so callers can append or compare without a null check.
		return initConfig.getUdid() == null ? "" : initConfig.getUdid();
	}



	public InitConfig getInitConfig() {
		return initConfig;
	}

	public CharSequence OooOOOo() {
		return initConfig.OooOoo0();
	}

	String getChannel() {
		return initConfig.getChannel();
	}

	/**
	 * Both keys are written in one edit, so the day and the order are saved together; apply writes
	 * to disk asynchronously.
	 */
	public void saveSession(String day, int order) {
		sessionPrefs.edit()
				.putString("session_last_day", day)
				.putInt("session_order", order)
				.apply();
	}

	/**
	 * 存储 Header 自定义的内容
	 */
	void saveHeaderCustom(JSONObject headerCustom) {
		// A null header is stored as "", so getHeaderCustom then returns "" rather than null.
		customPrefs.edit()
				.putString("header_custom_info", headerCustom != null ? headerCustom.toString() : "")
				.apply();
	}

	public void setConfig(JSONObject configJson) {
		if (TeaLog.logEnabled) {
			TeaLog.debug("setConfig, " + configJson.toString(), null);
		}
		this.config = configJson;

		long nowTime = System.currentTimeMillis();
		SharedPreferences.Editor editor = statsPrefs.edit();

		// session间隔时间
		long sessionInterval = configJson.optInt("session_interval", 0);
		// Accepts 1 to 604800 seconds (seven days) and stores milliseconds, e.g. 30 becomes 30000.
		// Any other value removes the key, and getSessionInterval falls back to 30000.
		if (sessionInterval > 0 && sessionInterval <= 604800) {
			editor.putLong("session_interval", sessionInterval * 1000);
		} else {
			editor.remove("session_interval");
		}

		// 批量事件上报间隔
		long sendEventInterval = configJson.optInt("batch_event_interval", 0);
		// Same range and scaling; once the key is removed, getBatchEventInterval falls back to
		// 30000.
		if (sendEventInterval > 0 && sendEventInterval <= 604800) {
			editor.putLong("batch_event_interval", sendEventInterval * 1000);
		} else {
			editor.remove("batch_event_interval");
		}

		int sendLaunch = configJson.optInt("send_launch_timely", 0);
		// Same range as above but stored unscaled, as an int.
		if (sendLaunch > 0 && sendLaunch <= 604800) {
			editor.putInt("send_launch_timely", sendLaunch);
		} else {
			editor.remove("send_launch_timely");
		}

		// AB-test 的更新间隔
		long abtestFetchInterval = configJson.optInt("abtest_fetch_interval", 0);
		// The value must be above 20 seconds: 20 removes the key and getAbFetchInterval returns 0,
		// while 21 stores 21000.
		if (abtestFetchInterval > 20 && abtestFetchInterval <= 604800) {
			editor.putLong("abtest_fetch_interval", abtestFetchInterval * 1000);
		} else {
			editor.remove("abtest_fetch_interval");
		}

		// An absent key counts as true.
		boolean bavLogCollect = configJson.optBoolean("bav_log_collect", true);
		if(bavLogCollect){
			editor.putBoolean("bav_log_collect", true);
		} else {
			// false removes the key, and isLogCollectEnabled then reads false; the in-memory flag is set
			// either way.
			editor.remove("bav_log_collect");
		}
		// The debug flag follows the server value even though only true is persisted.
		TeaLog.debugEnabled = bavLogCollect;

		boolean bavAbConfig = configJson.optBoolean("bav_ab_config", false);
		if (bavAbConfig) {
			editor.putBoolean("bav_ab_config", true);
		} else {
			editor.remove("bav_ab_config");
		}

		int bavMonitorRate = configJson.optInt("bav_monitor_rate", 0);
		// Accepts 1 to 100. Outside that range the key is removed, getMonitorRate returns 0 and
		// StartupFlags is turned off.
		if (bavMonitorRate > 0 && bavMonitorRate <= 100) {
			editor.putInt("bav_monitor_rate", bavMonitorRate);
			StartupFlags.setEnabled(true);
		} else {
			editor.remove("bav_monitor_rate");
			StartupFlags.setEnabled(false);
		}

		// 存储最新一次更新配置时间
		editor.putLong("app_log_last_config_time", nowTime);
		// All the keys above are committed in a single apply, so readers never see a half-updated
		// set.
		editor.apply();
	}

	public String getSessionLastDay() {
		return sessionPrefs.getString("session_last_day", "");
	}

	/**
	 * Locks the same monitor as the loading block in getAbConfig, so a reload cannot interleave
	 * with the write and cache reset.
	 */
	synchronized void setAbConfig(JSONObject abConfigJson) {
		TeaLog.debug("setAbConfig, " + abConfigJson.toString(), null);
		customPrefs.edit()
				.putString("ab_configure", abConfigJson.toString())
				.apply();

		// 清空 AB 配置缓存
		cachedAbConfig = null;
	}

	public int getSessionOrder() {
		return sessionPrefs.getInt("session_order", 0);
	}

	public SharedPreferences getStatsPrefs() {
		return statsPrefs;
	}

	public JSONObject getConfig() {
		return config;
	}

	public boolean isPlaySessionEnabled() {
		return initConfig.isPlaySessionEnabled();
	}

	public long getLastConfigTime() {
		return statsPrefs.getLong("app_log_last_config_time", 0);
	}

	public int getMonitorRate() {
		return statsPrefs.getInt("bav_monitor_rate", 0);
	}

	public String getAbVersion() {
		// A non-empty value from InitConfig takes priority over the stored one.
		if (!TextUtils.isEmpty(initConfig.getAbVersion())) {
			return initConfig.getAbVersion();
		}
		return customPrefs.getString("ab_version", null);
	}

	String Oooo0() {
		return initConfig.OooOO0o();
	}

	public String Oooo000() {
		return initConfig.OooO0oo();
	}

	String Oooo00O() {
		return initConfig.OooOO0();
	}

	String Oooo00o() {
		return initConfig.OooOO0O();
	}

	String Oooo0O0() {
		return initConfig.OooOOO0();
	}

	String getHeaderCustom() {
		return customPrefs.getString("header_custom_info", null);
	}

	String getUserUniqueId() {
		return customPrefs.getString("user_unique_id", null);
	}

	String getAbSdkVersion() {
		return customPrefs.getString("ab_sdk_version", "");
	}

	/**
	 * 是否在主进程运行
	 */
	public boolean isMainProcess() {
		// State 0 means not yet decided. The first call settles it from the process name: a name
		// containing ':' is a secondary process. Later calls reuse the stored state, where 1 means
		// main.
		int processState = initConfig.getProcessState();
		if (processState == 0) {
			String processName = ConfigComparator.getProcessName(context);
			initConfig.setMainProcess(!processName.contains(":"));
		}
		return initConfig.getProcessState() == 1;
	}

	public long getAbFetchInterval() {
		return statsPrefs.getLong("abtest_fetch_interval", 0);
	}

	public long getSessionInterval() {
		// 30000 ms applies until setConfig stores a valid interval.
		return statsPrefs.getLong("session_interval", 30000L);
	}

	public boolean isAbConfigEnabled() {
		return statsPrefs.getBoolean("bav_ab_config", false);
	}

	/**
	 * Null until setConfig runs, including right after a restart.
	 */
	private volatile JSONObject config;
	private volatile JSONObject cachedAbConfig;

	/**
	 * 返回缓存的 AB 配置，未缓存时从本地读取
	 */
	public JSONObject getAbConfig() {
		// The volatile field is read once. When bav_ab_config is off, or the stored JSON fails to
		// parse, an empty object is cached instead, so the stored value is not read again until
		// setAbConfig clears the cache.
		JSONObject result = cachedAbConfig;
		if (result == null) {
			synchronized (this) {
				try {
					if (isAbConfigEnabled()) {
						String abConfig = customPrefs.getString("ab_configure", "");
						// An absent key yields "", which new JSONObject rejects with
						// JSONException, so the empty-object fallback below is used.
						result = new JSONObject(abConfig);
					}
				} catch (JSONException ignored) {
				}
				if (result == null) {
					result = new JSONObject();
				}

				cachedAbConfig = result;
			}
		}
		return result;
	}

	public boolean isLogCollectEnabled() {
		// The default false applies whenever setConfig removed the key.
		return statsPrefs.getBoolean("bav_log_collect", false);
	}

	public long getBatchEventInterval() {
		return statsPrefs.getLong("batch_event_interval", 30000L);
	}

	String getAid() {
		return initConfig.getAid();
	}

	/**
	 * 默认为10s
	 */
	public long getTimeEventDelay() {
		return 10000L;
	}

	public void OooOOo(long value) {
	}

	public boolean sendImmediately(ArrayList<Event> list) {
		return true;
	}

	public void OooOo00(HashSet<String> pageSet, HashSet<String> viewSet) {
	}

	String o000oOoO() {
		return null;
	}

	/**
	 * The event number to go on from after a restart; SessionManager saves it ahead.
	 */
	public long getEventSeq() {
		return statsPrefs.getLong("event_seq", 0);
	}

	public void saveEventSeq(long seq) {
		// apply saves asynchronously, so a crash right after this call can lose the last value.
		statsPrefs.edit().putLong("event_seq", seq).apply();
	}

	/**
	 * The app id from the init options as a number, 0 when it is missing or not numeric.
	 */
	public long getAppId() {
		try {
			// "123" gives 123; a null or non-numeric aid, e.g. "12a", makes parseLong throw and 0
			// is returned.
			return Long.parseLong(getAid());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
