package com.bytedance.embedapplog;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the time zone: its id and its offset from UTC in whole hours.
 */
class TimezoneHeaderItem extends BaseHeaderProvider {

    TimezoneHeaderItem() {
        super(true, false);
    }

    @Override
    protected boolean load(JSONObject header) throws JSONException {
        TimeZone tz = TimeZone.getDefault();
        header.put("tz_name", tz.getID());
        header.put("timezone", tz.getRawOffset() / 3600000);
        return true;
    }
}
