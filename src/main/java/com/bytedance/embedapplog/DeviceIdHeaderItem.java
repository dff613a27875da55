/*
 * Header provider that copies the stored device, install and session ids, the register time and
 * the cdid from the stats preferences into the header JSON.
 */
package com.bytedance.embedapplog;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class DeviceIdHeaderItem extends BaseHeaderProvider {

	private final Config config;

	DeviceIdHeaderItem(Context context, Config config) {
		super(true, false);
		this.config = config;
	}

	@Override
	protected boolean load(JSONObject header) throws JSONException {
		// The ids the last register stored (HeaderManager.saveRegisterInfo), so a restart has them
		// before any register answers.
		SharedPreferences prefs = config.getStatsPrefs();
		HeaderManager.putIfNotEmpty(header, "device_id", prefs.getString("device_id", null));
		HeaderManager.putIfNotEmpty(header, "install_id", prefs.getString("install_id", null));
		HeaderManager.putIfNotEmpty(header, "ssid", prefs.getString("ssid", null));
		long registerTime = prefs.getLong("register_time", 0);
		// 0 means no register time has been stored, so the key is left out.
		if (registerTime != 0) {
			header.put("register_time", registerTime);
		}
		String cdid = CdidHelper.getCdid(config.getStatsPrefs());
		if (!TextUtils.isEmpty(cdid)) {
			header.put("cdid", cdid);
			// The result depends only on the cdid: ids may already be in the header and false is
			// still returned.
			return true;
		}

		return false;
	}
}
