package com.bytedance.embedapplog;

/**
 * Observes the device ids: once the header has loaded, and after each device register.
 */
public interface DataObserver {

	void onIdLoaded(String deviceId, String installId, String ssid);

	void onIdChanged(boolean changed, String oldDeviceId, String deviceId, String oldInstallId,
			String installId, String oldSsid, String ssid);
}
