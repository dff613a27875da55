package com.bytedance.embedapplog;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class OooOO0 extends BaseHeaderProvider {

	private final Config OooO0o0;

	OooOO0(Context context, Config config) {
		super(true, false);
		this.OooO0o0 = config;
	}

	@Override
	protected boolean load(JSONObject header) throws JSONException {
		// Adds "cdid" only when non-empty; the return value tells whether the header was filled.
		String cdid = CdidHelper.getCdid(OooO0o0.OooOoOO());
		if (!TextUtils.isEmpty(cdid)) {
			header.put("cdid", cdid);
			return true;
		}

		return false;
	}
}
