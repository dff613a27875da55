package com.bytedance.embedapplog;

/**
 * The facade's data observer: it logs the ids it is told.
 */
class LogDataObserver implements DataObserver {

	@Override
	public void onIdLoaded(String deviceId, String installId, String ssid) {
		TeaLog.debug("onIdLoaded, " + deviceId + ", " + installId + ", " + ssid, null);
	}

	@Override
	public void onIdChanged(boolean changed, String oldDeviceId, String deviceId, String oldInstallId,
			String installId, String oldSsid, String ssid) {
		TeaLog.debug("onIdChanged, " + changed + ", " + deviceId + ", " + installId + ", " + ssid, null);
	}
}
