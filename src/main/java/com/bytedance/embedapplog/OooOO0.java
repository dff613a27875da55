package com.bytedance.embedapplog;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class OooOO0 extends OooO0o_2 {

	private final OooOOO OooO0o0;

	OooOO0(Context context, OooOOO config) {
		super(true, false);
		this.OooO0o0 = config;
	}

	@Override
	protected boolean OooO0O0(JSONObject header) throws JSONException {
		// Adds "cdid" only when non-empty; the return value tells whether the header was filled.
		String cdid = o000O0Oo.OooO00o(OooO0o0.OooOoOO());
		if (!TextUtils.isEmpty(cdid)) {
			header.put("cdid", cdid);
			return true;
		}

		return false;
	}
}
