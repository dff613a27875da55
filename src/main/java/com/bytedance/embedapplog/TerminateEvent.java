/*
 * Records the end of a session with its stop time and duration, and supports only the upload form:
 * toJson builds it, while the row and storage-JSON methods call TeaLog.printError and change
 * nothing, and getColumns returns null.
 */
package com.bytedance.embedapplog;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class TerminateEvent extends Event {
    public long duration;
    long stopTimestamp;

    public TerminateEvent() {
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("local_time_ms", localTimeMs);
        json.put("tea_event_index", teaEventIndex);
        json.put("session_id", sessionId);
        json.put("stop_timestamp", stopTimestamp);
        // Divided by 1000 and truncated, so 1500 becomes 1 and 999 becomes 0.
        json.put("duration", duration / 1000L);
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
        return null;
    }

    @Override
    @NonNull
    public Event fromCursor(@NonNull Cursor cursor) {
        TeaLog.printError(null);
        return this;
    }


    @Override
    protected void toContentValues(@NonNull ContentValues values) {
        TeaLog.printError(null);
    }

    @Override
    protected void toJsonBasic(@NonNull JSONObject json) {
        TeaLog.printError(null);
    }

    @Override
    protected Event fromJson(@NonNull JSONObject json) {
        TeaLog.printError(null);
        return this;
    }

    @Override
    protected String describe() {
        // Shows the raw duration, before the division done in toJson.
        return super.describe() + " duration:" + duration;

    }

    @Override
    @NonNull
    String getEventType() {
        return "terminate";
    }
}
