package com.bytedance.embedapplog;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.embedapplog.util.TTEncryptUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public final class OooO00o {
	private static boolean OooO0OO = true;
	private static boolean OooO0Oo;

	@SuppressLint("StaticFieldLeak")
	private static volatile OooOOO OooO00o;

	@SuppressLint("StaticFieldLeak")
	public static OooOOOO OooO0O0;

	private static volatile o00O0O00 OooO0o;

	public static o00O0O00 OooO() {
		return OooO0o;
	}


	/**
	 * Before init this returns null, not defaultValue.
	 */
	public static <T> T OooO00o(String key, T defaultValue) {
		OooOOOO header = OooO0O0;
		if (header != null) {
			return header.OooO00o(key, defaultValue);
		}
		return null;
	}


	public static void OooO0O0() {
		o00OOO00.OooO0O0();
	}


	public static void OooO0OO(@NonNull Context context, @NonNull oo0o0O0 initOption) {
		// Off the main thread, with o000.OooO0O0 false, the exception is only recorded. Setup then
		// continues without the init-twice and sensitive-provider checks.
		if (!o000.OooO0O0 && Looper.myLooper() != Looper.getMainLooper()) {
			// 主线程之外调用时记录异常
			o000.OooO0O0(new RuntimeException("Wrong thread!"));
		} else {
			// 初始化两次
			if (OooO00o != null) {
				o000.OooO0O0(new RuntimeException("Init Twice!"));
				return;
			}

			if (initOption.OooOooo() == null) {
				o000.OooO0O0(new RuntimeException("need to involve setSensitiveInfoProvider!"));
				return;
			}
		}

		Application app = (Application) context.getApplicationContext();
		o00OOO00 workerManager = o00OOO00.OooO0o();
		OooOOO config = new OooOOO(app, initOption);
		OooOOOO headerManager = new OooOOOO(app, config);
		o00OO00O activityCallbacks = new o00OO00O(initOption.OooOOOo());
		workerManager.OooO0OO(app, config, headerManager, activityCallbacks);

		// Config and header are published only after the worker manager is set up; readers
		// null-check them.
		OooO00o = config;
		OooO0O0 = headerManager;

		o000.OooO0o0("Inited", null);
	}

	@AnyThread
	public static void OooO0Oo(@Nullable o00O0O0 listener) {
		o000O0Oo.OooO0o0(listener);
	}


	/**
	 * An empty name is logged and a separate event is queued, but the event itself is still sent.
	 */
	public static void OooO0o(@NonNull String eventName, @Nullable JSONObject params) {
		if (TextUtils.isEmpty(eventName)) {
			o000.OooO00o("eventName is empty", null);
			o00OOO00.OooO0Oo(new o0000Ooo("", "2", 1));
		}

		String eventV3String = null;
		if (params != null) {
			eventV3String = params.toString();
		}
		o00000 eventV3New = new o00000(eventName, false, eventV3String);
		o00OOO00.OooO0Oo(eventV3New);
	}


	public static void OooO0o0(@NonNull String eventName, @Nullable Bundle extra) {
		JSONObject params = null;
		if (extra != null) {
			try {
				// An empty Bundle gives null params. If conversion throws partway, the keys
				// already copied are kept and the event is still sent.
				if (!extra.isEmpty()) {
					params = new JSONObject();
					for (String key : extra.keySet()) {
						params.put(key, extra.get(key));
					}
				}
			} catch (Throwable e) {
				o000.OooO0O0(e);
			}
		}
		OooO0o(eventName, params);
	}


	public static void OooO0oO(HashMap<String, Object> customHeader) {
		OooOOOO header = OooO0O0;
		if (header != null) {
			header.OooO0Oo(customHeader);
		}
	}

	/**
	 * Because OooOOO() always returns true, the data is always gzipped and then passed through
	 * TTEncryptUtils.
	 */
	public static byte[] OooO0oo(String data) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
		GZIPOutputStream gzos = null;
		try {
			if (OooOOO()) {
				gzos = new GZIPOutputStream(baos);
				gzos.write(data.getBytes("UTF-8"));
			} else {
				baos.write(data.getBytes("UTF-8"));
			}
		} catch (Throwable e) {
			o000.OooO0O0(e);
		} finally {
			if (gzos != null) {
				try {
					// Closing writes the gzip trailer, so it has to happen before toByteArray
					// below or the stream is truncated.
					gzos.close();
				} catch (IOException e) {
					o000.OooO0O0(e);
				}
			}
		}
		byte[] bytes = baos.toByteArray();
		return OooOOO() ? TTEncryptUtils.OooO00o(bytes, bytes.length) : bytes;
	}

	public static o000OOo OooO0oo;

	public static o000OOo OooOO0(){

		return OooO0oo;

	}

	public static String OooOO0O() {
		OooOOOO header = OooO0O0;
		if (header != null) {
			return header.OooOo0o();
		}
		return null;
	}

	@Nullable
	public static JSONObject OooOO0o() {
		if (OooO00o != null) {
			return OooO00o.OoooO00();
		}
		return null;
	}

	@Nullable
	public static String OooOOO0() {
		if (OooO00o != null) {
			return OooO00o.Oooo();
		}
		return null;
	}

	private static o0000oo OooO0o0 = new o0000oo();

	public static ConcurrentHashMap<String, String> OooO0oO = new ConcurrentHashMap<>(4);

	public static boolean OooOOO(){

		return true;

	}

	public static boolean OooOOOO() {
		return OooO0OO;
	}



	/**
	 * Returns "" rather than null before init.
	 */
	public static String OooOOOo() {
		OooOOOO header = OooO0O0;
		if (header != null) {
			return header.OooOOo();
		}
		return "";
	}
	/**
	 * Returns 0 before init.
	 */
	public static int OooOOo() {
		if (OooO00o != null) {
			return OooO00o.OooOooo();
		}
		return 0;
	}

	public static @NonNull o000OO00 OooOOo0() {
		return OooO0o0;
	}

	public static oo0o0O0 OooOOoo() {
		return OooO00o != null ? OooO00o.OooOOOO() : null;
	}


}
