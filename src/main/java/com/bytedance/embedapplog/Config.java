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
	private final Context OooO00o;
	private final InitConfig OooO0O0;
	private final SharedPreferences OooO0OO;
	private final SharedPreferences OooO0o0;
	private final SharedPreferences OooO0Oo;

	public Config(Context context, InitConfig options) {
		this.OooO00o = context;
		this.OooO0O0 = options;
		// Three preference files: config and stats, custom header and AB data, and the last
		// session.
		this.OooO0o0 = context.getSharedPreferences("embed_applog_stats", Context.MODE_PRIVATE);
		this.OooO0OO = context.getSharedPreferences("embed_header_custom", Context.MODE_PRIVATE);
		this.OooO0Oo = context.getSharedPreferences("embed_last_sp_session", Context.MODE_PRIVATE);
	}

	public String OooO() {
		return OooO0O0.OooOo0o();
	}
	/**
	 * @return 获取 USER AGENT
	 */
	@Nullable
	String OooO00o() {
		return OooO0o0.getString("user_agent", null);
	}

	public String OooO0OO() {
		return OooO0O0.OooOOo0();
	}

	public int OooO0Oo() {
		return OooO0O0.OooOo00();
	}

	public int OooO0o() {
		return OooO0O0.OooOo0O();
	}

	public int OooO0o0() {
		return OooO0O0.OooOo0();
	}

	public String OooO0oO() {
		return OooO0O0.OooOOo();
	}

	public String OooO0oo() {
		return OooO0O0.OooOOoo();
	}

	public String OooOO0() {
		return OooO0O0.OooOoO0();
	}

	public String OooOO0O() {
		return OooO0O0.OooOoO();
	}

	public String OooOO0o() {
		return OooO0O0.OooOoOO();
	}

	public boolean OooOOO() {
		return OooO0O0.isUdidFromTelephony();
	}

	public String OooOOO0() {
		// A null option is returned as "".
		return OooO0O0.getUdid() == null ? "" : OooO0O0.getUdid();
	}



	public InitConfig OooOOOO() {
		return OooO0O0;
	}

	public CharSequence OooOOOo() {
		return OooO0O0.OooOoo0();
	}

	String OooOOo0() {
		return OooO0O0.getChannel();
	}

	public void OooOOoo(String day, int order) {
		OooO0Oo.edit()
				.putString("session_last_day", day)
				.putInt("session_order", order)
				.apply();
	}

	/**
	 * 存储 Header 自定义的内容
	 */
	void OooOo(JSONObject headerCustom) {
		OooO0OO.edit()
				.putString("header_custom_info", headerCustom != null ? headerCustom.toString() : "")
				.apply();
	}

	/**
	 * Interval values are seconds, accepted only in 1..604800 (seven days) and stored as
	 * milliseconds, so 30 becomes 30000. Anything else removes the key, and the getters fall back
	 * to their defaults.
	 */
	public void OooOo0(JSONObject configJson) {
		if (TeaLog.logEnabled) {
			TeaLog.debug("setConfig, " + configJson.toString(), null);
		}
		this.OooO0oO = configJson;

		long nowTime = System.currentTimeMillis();
		SharedPreferences.Editor editor = OooO0o0.edit();

		// session间隔时间
		long sessionInterval = configJson.optInt("session_interval", 0);
		if (sessionInterval > 0 && sessionInterval <= 604800) {
			editor.putLong("session_interval", sessionInterval * 1000);
		} else {
			editor.remove("session_interval");
		}

		// 批量事件上报间隔
		long sendEventInterval = configJson.optInt("batch_event_interval", 0);
		if (sendEventInterval > 0 && sendEventInterval <= 604800) {
			editor.putLong("batch_event_interval", sendEventInterval * 1000);
		} else {
			editor.remove("batch_event_interval");
		}

		// Stored as given, without the ×1000 scaling.
		int sendLaunch = configJson.optInt("send_launch_timely", 0);
		if (sendLaunch > 0 && sendLaunch <= 604800) {
			editor.putInt("send_launch_timely", sendLaunch);
		} else {
			editor.remove("send_launch_timely");
		}

		// AB-test 的更新间隔
		long abtestFetchInterval = configJson.optInt("abtest_fetch_interval", 0);
		// The AB fetch interval must be over 20 seconds.
		if (abtestFetchInterval > 20 && abtestFetchInterval <= 604800) {
			editor.putLong("abtest_fetch_interval", abtestFetchInterval * 1000);
		} else {
			editor.remove("abtest_fetch_interval");
		}

		boolean bavLogCollect = configJson.optBoolean("bav_log_collect", true);
		if(bavLogCollect){
			editor.putBoolean("bav_log_collect", true);
		} else {
			// false removes the key, and OoooO0O then reads false; the in-memory flag is set
			// either way.
			editor.remove("bav_log_collect");
		}
		TeaLog.debugEnabled = bavLogCollect;

		boolean bavAbConfig = configJson.optBoolean("bav_ab_config", false);
		if (bavAbConfig) {
			editor.putBoolean("bav_ab_config", true);
		} else {
			editor.remove("bav_ab_config");
		}

		int bavMonitorRate = configJson.optInt("bav_monitor_rate", 0);
		// A rate of 1..100 turns monitoring on; any other value turns it off.
		if (bavMonitorRate > 0 && bavMonitorRate <= 100) {
			editor.putInt("bav_monitor_rate", bavMonitorRate);
			StartupFlags.setEnabled(true);
		} else {
			editor.remove("bav_monitor_rate");
			StartupFlags.setEnabled(false);
		}

		// 存储最新一次更新配置时间
		editor.putLong("app_log_last_config_time", nowTime);
		// apply() writes asynchronously; reads right after still see the new values through the
		// same SharedPreferences.
		editor.apply();
	}

	public String OooOo0o() {
		return OooO0Oo.getString("session_last_day", "");
	}

	synchronized void OooOoO(JSONObject abConfigJson) {
		TeaLog.debug("setAbConfig, " + abConfigJson.toString(), null);
		OooO0OO.edit()
				.putString("ab_configure", abConfigJson.toString())
				.apply();

		// 清空 AB 配置缓存
		OooO0o = null;
	}

	public int OooOoO0() {
		return OooO0Oo.getInt("session_order", 0);
	}

	public SharedPreferences OooOoOO() {
		return OooO0o0;
	}

	public JSONObject OooOoo() {
		return OooO0oO;
	}

	public boolean OooOoo0() {
		return OooO0O0.isPlaySessionEnabled();
	}

	public long OooOooO() {
		return OooO0o0.getLong("app_log_last_config_time", 0);
	}

	public int OooOooo() {
		return OooO0o0.getInt("bav_monitor_rate", 0);
	}

	public String Oooo() {
		// A non-empty version from the init options takes priority over the stored ab_version.
		if (!TextUtils.isEmpty(OooO0O0.getAbVersion())) {
			return OooO0O0.getAbVersion();
		}
		return OooO0OO.getString("ab_version", null);
	}

	String Oooo0() {
		return OooO0O0.OooOO0o();
	}

	public String Oooo000() {
		return OooO0O0.OooO0oo();
	}

	String Oooo00O() {
		return OooO0O0.OooOO0();
	}

	String Oooo00o() {
		return OooO0O0.OooOO0O();
	}

	String Oooo0O0() {
		return OooO0O0.OooOOO0();
	}

	String Oooo0OO() {
		return OooO0OO.getString("header_custom_info", null);
	}

	String Oooo0o() {
		return OooO0OO.getString("user_unique_id", null);
	}

	String Oooo0o0() {
		return OooO0OO.getString("ab_sdk_version", "");
	}

	/**
	 * 是否在主进程运行
	 */
	public boolean Oooo0oO() {
		int processState = OooO0O0.getProcessState();
		// State 0 means not yet known. It is resolved from the process name, and a name containing
		// ':' counts as not the main process. State 1 means main.
		if (processState == 0) {
			String processName = ConfigComparator.getProcessName(OooO00o);
			OooO0O0.setMainProcess(!processName.contains(":"));
		}
		return OooO0O0.getProcessState() == 1;
	}

	public long Oooo0oo() {
		return OooO0o0.getLong("abtest_fetch_interval", 0);
	}

	public long OoooO() {
		// Defaults to 30000 ms when the server gave no valid value.
		return OooO0o0.getLong("session_interval", 30000L);
	}

	public boolean OoooO0() {
		return OooO0o0.getBoolean("bav_ab_config", false);
	}

	private volatile JSONObject OooO0oO;
	private volatile JSONObject OooO0o;

	/**
	 * 返回缓存的 AB 配置，未缓存时从本地读取
	 */
	public JSONObject OoooO00() {
		// The volatile field is read once. When bav_ab_config is off, or the stored JSON fails to
		// parse, an empty object is cached instead, so the stored value is not read again until
		// OooOoO clears the cache.
		JSONObject result = OooO0o;
		if (result == null) {
			synchronized (this) {
				try {
					if (OoooO0()) {
						String abConfig = OooO0OO.getString("ab_configure", "");
						result = new JSONObject(abConfig);
					}
				} catch (JSONException ignored) {
				}
				if (result == null) {
					result = new JSONObject();
				}

				OooO0o = result;
			}
		}
		return result;
	}

	public boolean OoooO0O() {
		return OooO0o0.getBoolean("bav_log_collect", false);
	}

	public long OoooOO0() {
		return OooO0o0.getLong("batch_event_interval", 30000L);
	}

	String OoooOOO() {
		return OooO0O0.getAid();
	}

	/**
	 * 默认为10s
	 */
	public long OooO0O0() {
		return 10000L;
	}

	public void OooOOo(long value) {
	}

	public boolean OooOo0O(ArrayList<Event> list) {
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
		return OooO0o0.getLong("event_seq", 0);
	}

	public void saveEventSeq(long seq) {
		OooO0o0.edit().putLong("event_seq", seq).apply();
	}

	/**
	 * The app id from the init options as a number, 0 when it is missing or not numeric.
	 */
	public long getAppId() {
		try {
			return Long.parseLong(OoooOOO());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
