/*
 * Records the start of an app session, carrying the app version name and code plus the common
 * event fields. toJson builds the upload form without the version fields,
 * toContentValues/fromCursor store and read them by column, and toJsonBasic/fromJson round-trip
 * only the common fields, so versionName and versionCode survive the database path but are left
 * unchanged by fromJson.
 */
package com.bytedance.embedapplog;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launch数据
 *
 */
public class Launch extends Event {
    public int versionCode;
    public String versionName;

    /**
     * volatile so a write from one thread is seen by readers on other threads; it is not read
     * within this class.
     */
    volatile boolean stopped;

    /**
     * Read only by toJson, which adds is_background true when it is set and omits the key
     * otherwise.
     */
    boolean isBackground;

    public Launch() {
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("local_time_ms", localTimeMs);
        json.put("tea_event_index", teaEventIndex);
        json.put("session_id", sessionId);
        if (isBackground) {
            json.put("is_background", isBackground);
        }
        json.put("datetime", datetime);
        if (!TextUtils.isEmpty(abVersion)) {
            json.put("ab_version", abVersion);
        }
        if (!TextUtils.isEmpty(abSdkVersion)) {
            json.put("ab_sdk_version", abSdkVersion);
        }
        return json;
    }

    @Override
    protected String[] getColumns() {
        // Seven name/type pairs; fromCursor reads ver_name at index 3 and ver_code at 4 by this
        // order.
        return new String[]{"local_time_ms", "integer", "tea_event_index", "integer", "session_id", "varchar",
                "ver_name", "varchar", "ver_code", "integer", "ab_version", "varchar", "ab_sdk_version", "varchar"};
    }

    @Override
    @NonNull
    public Event fromCursor(@NonNull Cursor cursor) {
        localTimeMs = cursor.getLong(0);
        teaEventIndex = cursor.getLong(1);
        sessionId = cursor.getString(2);
        versionName = cursor.getString(3);
        versionCode = cursor.getInt(4);
        abVersion = cursor.getString(5);
        abSdkVersion = cursor.getString(6);
        return this;
    }


    @Override
    protected void toContentValues(@NonNull ContentValues values) {
        values.put("local_time_ms", localTimeMs);
        values.put("tea_event_index", teaEventIndex);
        values.put("session_id", sessionId);
        values.put("ver_name", versionName);
        values.put("ver_code", versionCode);
        values.put("ab_version", abVersion);
        values.put("ab_sdk_version", abSdkVersion);
    }

    @Override
    protected void toJsonBasic(@NonNull JSONObject json) throws JSONException {
        json.put("local_time_ms", localTimeMs);
        json.put("tea_event_index", teaEventIndex);
        json.put("session_id", sessionId);
        json.put("ab_version", abVersion);
        json.put("ab_sdk_version", abSdkVersion);
    }

    @Override
    protected Event fromJson(@NonNull JSONObject json) {
        localTimeMs = json.optLong("local_time_ms", 0);
        teaEventIndex = json.optLong("tea_event_index", 0);
        sessionId = json.optString("session_id", null);
        abVersion = json.optString("ab_version", null);
        abSdkVersion = json.optString("ab_sdk_version", null);
        return this;
    }

    @Override
    @NonNull String getEventType() {
        return "launch";
    }

}
