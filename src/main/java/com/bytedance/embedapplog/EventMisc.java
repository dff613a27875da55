/*
 * Holds a miscellaneous log entry made of a log type and a JSON parameter object kept as text,
 * with the same row, ContentValues and JSON conversions as the other event kinds. The constructor
 * serializes the parameters once; toJson later reparses them and flattens each key into the
 * top-level upload object, while toContentValues/fromCursor and toJsonBasic/fromJson keep them as
 * one string. fromCursor reads by position in the order getColumns lists.
 */
package com.bytedance.embedapplog;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Misc条目
 *
 */
public class EventMisc extends Event {
    @NonNull private String params;
    @NonNull private String logType;

    public EventMisc(@NonNull String logType, @NonNull JSONObject params) {
        super();
        this.logType = logType;
        // Stored as text so it fits the varchar params column; toJson parses it back.
        this.params = params.toString();
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("local_time_ms", localTimeMs);
        json.put("tea_event_index", teaEventIndex);
        json.put("session_id", sessionId);
        if (!TextUtils.isEmpty(userUniqueId)) {
            json.put("user_unique_id", userUniqueId);
        }

        json.put("log_type", logType);

        // Any parse or lookup failure is logged and the object is returned with only the fixed
        // fields and log_type.
        try {
            final JSONObject jsonParams = new JSONObject(params);
            // 参数平铺到顶层
            Iterator it = jsonParams.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                Object value = jsonParams.get(key);
                // A params key matching a fixed field triggers a warning and then replaces the
                // fixed value, e.g. params {"log_type":"x"} overrides the constructor's log type
                // in the upload.
                if (json.opt(key) != null) {
                    TeaLog.warn("misc事件存在重复的key", null);
                }
                json.put(key, value);
            }
        } catch (Exception e) {
            TeaLog.logError("解析 event misc 失败", e);
        }
        return json;
    }

    @Override
    protected String[] getColumns() {
        // Six name/type pairs; fromCursor reads params at index 4 and log_type at 5 by this order.
        return new String[]{"local_time_ms", "integer", "tea_event_index", "integer", "session_id", "varchar",
                "user_unique_id", "varchar",
                "params", "varchar", "log_type", "varchar"};
    }

    @Override
    @NonNull
    public Event fromCursor(@NonNull Cursor cursor) {
        localTimeMs = cursor.getLong(0);
        teaEventIndex = cursor.getLong(1);
        sessionId = cursor.getString(2);
        userUniqueId = cursor.getString(3);
        params = cursor.getString(4);
        logType = cursor.getString(5);
        return this;
    }


    @Override
    protected void toContentValues(@NonNull ContentValues values) {
        values.put("local_time_ms", localTimeMs);
        values.put("tea_event_index", teaEventIndex);
        values.put("session_id", sessionId);
        values.put("user_unique_id", userUniqueId);
        values.put("params", params);
        values.put("log_type", logType);
    }

    @Override
    protected void toJsonBasic(@NonNull JSONObject json) throws JSONException {
        json.put("local_time_ms", localTimeMs);
        json.put("tea_event_index", teaEventIndex);
        json.put("session_id", sessionId);
        json.put("user_unique_id", userUniqueId);
        json.put("params", params);
        json.put("log_type", logType);
    }

    @Override
    protected Event fromJson(@NonNull JSONObject json) {
        localTimeMs = json.optLong("local_time_ms", 0);
        teaEventIndex = json.optLong("tea_event_index", 0);
        sessionId = json.optString("session_id", null);
        userUniqueId = json.optString("user_unique_id", null);
        // Absent keys become null here, so a partial JSON object leaves params or logType null.
        params = json.optString("params", null);
        logType = json.optString("log_type", null);
        return this;
    }

    @Override
    protected String describe() {
        return "param:" + params + " logType:" + logType;

    }

    @Override
    @NonNull String getEventType() {
        return "event_misc";
    }
}
