/*
 * Holds a named event with an optional JSON params string and a bav flag, and converts it between
 * a database row, ContentValues, a storage JSON object and an upload JSON object. toContentValues
 * and toJsonBasic first call fillMissingParams when the flag is set and params is still null,
 * letting a subclass supply params before the event is stored or serialized; here that hook does
 * nothing. fromCursor reads columns by position in the order getColumns lists.
 */
package com.bytedance.embedapplog;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class EventV3 extends Event {
    private String eventName;
    /**
     * Protected so a subclass overriding fillMissingParams can set it.
     */
    protected String params;
    private boolean isBav;

    public EventV3(String eventName, boolean isBav, String params) {
        super();

        this.eventName = eventName;
        this.isBav = isBav;
        this.params = params;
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
        json.put("event", eventName);
        // Only a set flag is sent, as the number 1; a clear flag omits the key.
        if (isBav) {
            json.put("is_bav", 1);
        }
        // Params go out as a nested object, not a string; text that is not a JSON object makes
        // JSONObject throw JSONException out of toJson.
        if (!TextUtils.isEmpty(params)) {
            JSONObject joParams = new JSONObject(params);
            json.put("params", joParams);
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
        return new String[]{"local_time_ms", "integer", "tea_event_index", "integer", "session_id", "varchar",
                "user_unique_id", "varchar", "event", "varchar",
                "params", "varchar", "is_bav", "integer", "ab_version", "varchar",
                "ab_sdk_version", "varchar"};
    }

    @Override
    @NonNull
    public Event fromCursor(@NonNull Cursor cursor) {
        localTimeMs = cursor.getLong(0);
        teaEventIndex = cursor.getLong(1);
        sessionId = cursor.getString(2);
        userUniqueId = cursor.getString(3);
        eventName = cursor.getString(4);
        params = cursor.getString(5);
        // The row holds the flag as 1 or 0, as written by toContentValues.
        isBav = cursor.getInt(6) == 1;
        abVersion = cursor.getString(7);
        abSdkVersion = cursor.getString(8);
        return this;
    }


    @Override
    protected void toContentValues(@NonNull ContentValues values) {

        values.put("local_time_ms", localTimeMs);
        values.put("tea_event_index", teaEventIndex);
        values.put("session_id", sessionId);
        values.put("user_unique_id", userUniqueId);
        values.put("event", eventName);
        // A failure in the hook is logged and the row is still written, with params possibly still
        // null.
        if (isBav && params == null) {
            try {
                fillMissingParams();
            } catch (JSONException e) {
                TeaLog.printError(e);
            }
        }
        values.put("params", params);
        values.put("is_bav", isBav ? 1 : 0);
        values.put("ab_version", abVersion);
        values.put("ab_sdk_version", abSdkVersion);
    }

    @Override
    protected void toJsonBasic(@NonNull JSONObject json) throws JSONException {
        json.put("local_time_ms", localTimeMs);
        json.put("tea_event_index", teaEventIndex);
        json.put("session_id", sessionId);
        json.put("user_unique_id", userUniqueId);
        json.put("event", eventName);
        // Unlike toContentValues, a JSONException from the hook propagates to the caller here.
        if (isBav && params == null) {
            fillMissingParams();
        }
        json.put("params", params);
        // Stored as a JSON boolean to match fromJson's optBoolean, unlike the numeric 1 that
        // toJson sends.
        json.put("is_bav", isBav);
        json.put("ab_version", abVersion);
        json.put("ab_sdk_version", abSdkVersion);
    }

    @Override
    protected Event fromJson(@NonNull JSONObject json) {
        localTimeMs = json.optLong("local_time_ms", 0);
        teaEventIndex = json.optLong("tea_event_index", 0);
        sessionId = json.optString("session_id", null);
        userUniqueId = json.optString("user_unique_id", null);
        eventName = json.optString("event", null);
        params = json.optString("params", null);
        isBav = json.optBoolean("is_bav", false);
        abVersion = json.optString("ab_version", null);
        abSdkVersion = json.optString("ab_sdk_version", null);
        return this;
    }

    @Override
    protected String describe() {
        return eventName;
    }

    @Override
    @NonNull String getEventType() {
        return "eventv3";
    }

    public String getEvent() {
        return eventName;
    }

    /**
     * Hook for subclasses to fill params; called only when isBav is true and params is null,
     * before storage or basic serialization.
     */
    protected void fillMissingParams() throws JSONException {
    }

}
