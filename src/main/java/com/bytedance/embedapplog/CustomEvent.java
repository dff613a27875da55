/*
 * Holds one categorized analytics event (category, tag, label, two numeric values and a raw JSON
 * params string) and converts it between a database row, ContentValues, a storage JSON object and
 * an upload JSON object. getColumns defines the table as name/type pairs, toContentValues writes
 * those columns by name, and fromCursor reads them back by position in the same order, so the
 * three must change together. toJsonBasic and fromJson form the matching JSON round trip, while
 * toJson builds the upload form, where params is merged into the top level instead of kept as a
 * string.
 */
package com.bytedance.embedapplog;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomEvent extends Event {
    private String category;
    private String tag;
    private long value;
    private long extValue;
    /**
     * Raw JSON text that toJson parses as the base of the upload object, so it must be a JSON
     * object string, null or empty.
     */
    private String params;
    private String label;

    CustomEvent() {

    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = null;
        // Null or empty params gives a fresh empty object; non-empty text that is not a JSON
        // object makes the constructor throw JSONException out of toJson.
        if (!TextUtils.isEmpty(params)) {
            json = new JSONObject(params);
        }
        if (json == null) {
            json = new JSONObject();
        }

        // Fixed fields are written after params, so a params key with the same name, such as
        // "tag", is overwritten by the field value.
        json.put("local_time_ms", localTimeMs);
        json.put("tea_event_index", teaEventIndex);
        json.put("session_id", sessionId);
        // user_unique_id, ab_version and ab_sdk_version are sent only when non-empty; the other
        // fields are always put, and a null value such as a missing label leaves that key out.
        if (!TextUtils.isEmpty(userUniqueId)) {
            json.put("user_unique_id", userUniqueId);
        }
        json.put("category", category);
        json.put("tag", tag);
        json.put("value", value);
        json.put("ext_value", extValue);
        json.put("label", label);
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
        // Twelve columns as alternating name/type entries (24 strings); fromCursor's indexes 0 to
        // 11 follow this order.
        return new String[]{"local_time_ms", "integer", "tea_event_index", "integer", "session_id",
                "varchar", "user_unique_id", "varchar", "category", "varchar",
                "tag", "varchar", "value", "integer", "ext_value", "integer",
                "params", "varchar", "label", "varchar", "ab_version", "varchar",
                "ab_sdk_version", "varchar"};
    }

    @Override
    @NonNull
    public Event fromCursor(@NonNull Cursor cursor) {
        localTimeMs = cursor.getLong(0);
        teaEventIndex = cursor.getLong(1);
        sessionId = cursor.getString(2);
        userUniqueId = cursor.getString(3);
        category = cursor.getString(4);
        tag = cursor.getString(5);
        value = cursor.getLong(6);
        extValue = cursor.getLong(7);
        params = cursor.getString(8);
        label = cursor.getString(9);
        abVersion = cursor.getString(10);
        abSdkVersion = cursor.getString(11);
        return this;
    }


    @Override
    protected void toContentValues(@NonNull ContentValues values) {
        values.put("local_time_ms", localTimeMs);
        values.put("tea_event_index", teaEventIndex);
        values.put("session_id", sessionId);
        values.put("user_unique_id", userUniqueId);
        values.put("category", category);
        values.put("tag", tag);
        values.put("value", value);
        values.put("ext_value", extValue);
        values.put("params", params);
        values.put("label", label);
        values.put("ab_version", abVersion);
        values.put("ab_sdk_version", abSdkVersion);
    }

    @Override
    protected void toJsonBasic(@NonNull JSONObject json) throws JSONException {
        // Unlike toJson, params stays a raw string and user_unique_id and the AB fields are
        // written even when empty, so fromJson can restore each field by its key.
        json.put("local_time_ms", localTimeMs);
        json.put("tea_event_index", teaEventIndex);
        json.put("session_id", sessionId);
        json.put("user_unique_id", userUniqueId);
        json.put("category", category);
        json.put("tag", tag);
        json.put("value", value);
        json.put("ext_value", extValue);
        json.put("params", params);
        json.put("label", label);
        json.put("ab_version", abVersion);
        json.put("ab_sdk_version", abSdkVersion);
    }

    @Override
    protected Event fromJson(@NonNull JSONObject json) {
        localTimeMs = json.optLong("local_time_ms", 0);
        teaEventIndex = json.optLong("tea_event_index", 0);
        // Missing keys fall back to 0 or null, so a partial object still yields an event instead
        // of failing.
        sessionId = json.optString("session_id", null);
        userUniqueId = json.optString("user_unique_id", null);
        category = json.optString("category", null);
        tag = json.optString("tag", null);
        value = json.optLong("value", 0);
        extValue = json.optLong("ext_value", 0);
        params = json.optString("params", null);
        label = json.optString("label", null);
        abVersion = json.optString("ab_version", null);
        abSdkVersion = json.optString("ab_sdk_version", null);
        return this;
    }

    @Override
    protected String describe() {
        // Short text for logs, e.g. tag "click" and label "button" give "click, button".
        return tag + ", " + label;
    }

    @Override
    @NonNull String getEventType() {
        return "event";
    }

    public String getTag() {
        return tag;
    }

    public String getLabel() {
        return label;
    }

}
