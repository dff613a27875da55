/*
 * Static entry point to the event-logging SDK. init builds a Config and a HeaderManager from the
 * application context and InitConfig, then hands them with ActivityCallbacks to WorkerManager.
 * Only after that does it publish them into the static fields the getters read. Before init those
 * getters return null, "" or 0 instead of failing. onEventV3 and its Bundle variant queue events
 * through WorkerManager.addEvent, and compressAndEncrypt turns a string into payload bytes.
 */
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

public final class AppLog {
	/**
	 * Read by isAcConfigEnabled; nothing in this class changes it from true.
	 */
	private static boolean acConfigEnabled = true;
	private static boolean OooO0Oo;

	@SuppressLint("StaticFieldLeak")
	private static volatile Config config;

	@SuppressLint("StaticFieldLeak")
	public static HeaderManager headerManager;

	private static volatile o00O0O00 OooO0o;

	public static o00O0O00 OooO() {
		return OooO0o;
	}


	public static <T> T getHeaderValue(String key, T defaultValue) {
		HeaderManager header = headerManager;
		if (header != null) {
			return header.getValue(key, defaultValue);
		}
		return null;
	}


	public static void flush() {
		WorkerManager.flush();
	}


	public static void init(@NonNull Context context, @NonNull InitConfig initOption) {
		// Off the main thread, with TeaLog.logEnabled false, the exception is only recorded. Setup then
		// continues without the init-twice and sensitive-provider checks.
		if (!TeaLog.logEnabled && Looper.myLooper() != Looper.getMainLooper()) {
			// 主线程之外调用时记录异常
			TeaLog.printError(new RuntimeException("Wrong thread!"));
		} else {
			// 初始化两次
			if (config != null) {
				// Returns before anything is built, so the first configuration stays in place.
				TeaLog.printError(new RuntimeException("Init Twice!"));
				return;
			}

			if (initOption.getSensitiveInfoProvider() == null) {
				TeaLog.printError(new RuntimeException("need to involve setSensitiveInfoProvider!"));
				return;
			}
		}

		// The application context is used, not the caller's, so the SDK objects do not hold on to
		// an Activity.
		Application app = (Application) context.getApplicationContext();
		WorkerManager workerManager = WorkerManager.getInstance();
		Config config = new Config(app, initOption);
		HeaderManager headerManager = new HeaderManager(app, config);
		ActivityCallbacks activityCallbacks = new ActivityCallbacks(initOption.isTrackPages());
		// The static fields are still unset during this call, so getters such as getDeviceId give
		// their defaults until it returns.
		workerManager.init(app, config, headerManager, activityCallbacks);

		AppLog.config = config;
		AppLog.headerManager = headerManager;

		TeaLog.info("Inited", null);
	}

	@AnyThread
	public static void setOaidListener(@Nullable OaidListener listener) {
		OaidHelper.setListener(listener);
	}


	public static void onEventV3(@NonNull String eventName, @Nullable JSONObject params) {
		if (TextUtils.isEmpty(eventName)) {
			TeaLog.debug("eventName is empty", null);
			WorkerManager.addEvent(new SessionEvent("", "2", 1));
		}

		String eventV3String = null;
		if (params != null) {
			// The params are serialized now, so later changes to the caller's JSONObject do not
			// alter the queued event.
			eventV3String = params.toString();
		}
		WorkerManager.addEvent(new EventV3(eventName, false, eventV3String));
	}


	public static void onEventV3WithBundle(@NonNull String eventName, @Nullable Bundle extra) {
		JSONObject params = null;
		if (extra != null) {
			// A failure while copying, such as JSONObject.put rejecting a NaN double, is only
			// logged. The event is still sent with whatever params holds, possibly partly filled.
			try {
				// An empty Bundle leaves params null, the same as passing no Bundle.
				if (!extra.isEmpty()) {
					params = new JSONObject();
					for (String key : extra.keySet()) {
						params.put(key, extra.get(key));
					}
				}
			} catch (Throwable e) {
				TeaLog.printError(e);
			}
		}
		onEventV3(eventName, params);
	}


	public static void setHeaderInfo(HashMap<String, Object> customHeader) {
		HeaderManager header = headerManager;
		if (header != null) {
			header.setCustomHeader(customHeader);
		}
	}

	/**
	 * Because shouldCompressAndEncrypt() always returns true, the data is always gzipped and then passed through
	 * TTEncryptUtils.
	 */
	public static byte[] compressAndEncrypt(String data) {
		// 8192 is only the starting capacity; the stream grows for larger payloads.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
		GZIPOutputStream gzos = null;
		try {
			if (shouldCompressAndEncrypt()) {
				gzos = new GZIPOutputStream(baos);
				gzos.write(data.getBytes("UTF-8"));
			} else {
				baos.write(data.getBytes("UTF-8"));
			}
		} catch (Throwable e) {
			TeaLog.printError(e);
		} finally {
			if (gzos != null) {
				try {
					// Closing finishes the gzip stream and writes its trailer. It has to happen
					// before toByteArray, or the bytes would be an incomplete gzip stream.
					gzos.close();
				} catch (IOException e) {
					TeaLog.printError(e);
				}
			}
		}
		byte[] bytes = baos.toByteArray();
		// The whole buffer and its length are passed to TTEncryptUtils.OooO00o.
		return shouldCompressAndEncrypt() ? TTEncryptUtils.OooO00o(bytes, bytes.length) : bytes;
	}

	public static AbConfigSaver abConfigSaver;

	public static AbConfigSaver getAbConfigSaver(){

		return abConfigSaver;

	}

	public static String getAbSdkVersion() {
		HeaderManager header = headerManager;
		if (header != null) {
			return header.getAbSdkVersion();
		}
		return null;
	}

	@Nullable
	public static JSONObject getAbConfig() {
		if (config != null) {
			return config.getAbConfig();
		}
		return null;
	}

	@Nullable
	public static String getAbVersion() {
		if (config != null) {
			return config.getAbVersion();
		}
		return null;
	}

	/**
	 * Created when the class loads; getDataObserver always returns this same instance.
	 */
	private static LogDataObserver dataObserver = new LogDataObserver();

	/**
	 * A concurrent map, so it can be read and written from several threads without extra locking.
	 */
	public static ConcurrentHashMap<String, String> urlParams = new ConcurrentHashMap<>(4);

	public static boolean shouldCompressAndEncrypt(){

		return true;

	}

	public static boolean isAcConfigEnabled() {
		return acConfigEnabled;
	}



	public static String getDeviceId() {
		HeaderManager header = headerManager;
		if (header != null) {
			return header.getDeviceId();
		}
		return "";
	}
	public static int getMonitorRate() {
		if (config != null) {
			return config.getMonitorRate();
		}
		return 0;
	}

	public static @NonNull DataObserver getDataObserver() {
		return dataObserver;
	}

	public static InitConfig getInitConfig() {
		return config != null ? config.getInitConfig() : null;
	}


}
