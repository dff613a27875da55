/*
 * Models a page event as a flat record that moves between three forms: a SQLite row, a compact
 * JSON form and the upload payload built by toJson. getColumns declares the row, toContentValues
 * writes it and fromCursor reads it back by position. toJsonBasic and fromJson handle the compact
 * JSON. The column names are repeated in every one of these methods, so renaming or adding a field
 * means changing all of them together.
 */
package com.bytedance.embedapplog;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class AbEvent extends Event {
    public long duration;
    public String pageKey;
    public String referPageKey;
    public int isBack;
    /** The session tag of the exposure this play goes on from (SessionManager sets it). */
    public String playTag;
    /** Names one exposure: its play and its close carry the same tag. */
    public String sessionTag;

    /**
     * Nests the page fields under "params" in the upload payload. JSONObject.put with a null value
     * drops the key, so a null sessionTag or playTag is simply absent.
     */
    private JSONObject buildParams() throws JSONException{
        JSONObject params=new JSONObject();
        params.put("page_key",pageKey);
        params.put("refer_page_key",referPageKey);
        params.put("is_back",isBack);
        params.put("duration",duration);
        params.put("session_tag",sessionTag);
        params.put("play_tag",playTag);
        return params;
    }

    @Override
    @NonNull
    String getEventType() {
        return "page";
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        // Builds the upload shape: common fields at the top, a fixed event name with is_bav set to
        // 1, and the page fields nested by buildParams. user_unique_id is added only when
        // non-empty, whereas the row form stores it even when null.
        JSONObject json=new JSONObject();
        json.put("local_time_ms",localTimeMs);
        json.put("tea_event_index",teaEventIndex);
        json.put("session_id",sessionId);
        if (!TextUtils.isEmpty(userUniqueId)) {
            json.put("user_unique_id", userUniqueId);
        }
        json.put("event","bav2b_page");
        json.put("is_bav",1);
        json.put("params",buildParams());
        json.put("datetime",datetime);
        return json;
    }

    @NonNull
    @Override
    public Event fromCursor(@NonNull Cursor cursor) {
        // Reads by column position, so the cursor's columns must follow the order getColumns
        // declares, from local_time_ms at 0 to play_tag at 9. Reordering either side silently
        // swaps fields.
        localTimeMs=cursor.getLong(0);
        teaEventIndex=cursor.getLong(1);
        sessionId=cursor.getString(2);
        userUniqueId=cursor.getString(3);
        pageKey=cursor.getString(4);
        referPageKey=cursor.getString(5);
        duration=cursor.getLong(6);
        isBack=cursor.getInt(7);
        sessionTag=cursor.getString(8);
        playTag=cursor.getString(9);
        return this;
    }

    @Override
    protected void toContentValues(@NonNull ContentValues values) {
        values.put("local_time_ms",localTimeMs);
        values.put("tea_event_index",teaEventIndex);
        values.put("session_id",sessionId);
        values.put("user_unique_id",userUniqueId);
        values.put("page_key",pageKey);
        values.put("refer_page_key",referPageKey);
        values.put("duration",duration);
        values.put("is_back",isBack);
        values.put("session_tag",sessionTag);
        values.put("play_tag",playTag);
    }

    @Override
    protected String[] getColumns() {
        // Flat list of name/type pairs: ten columns in twenty entries. This order is the position
        // contract fromCursor relies on.
        return new String[]{
                "local_time_ms","integer",
                "tea_event_index","integer",
                "session_id","varchar",
                "user_unique_id","varchar",
                "page_key","varchar",
                "refer_page_key","varchar",
                "duration","integer",
                "is_back","integer",
                "session_tag","varchar",
                "play_tag","varchar",
        };
    }

    @Override
    protected void toJsonBasic(@NonNull JSONObject json) throws JSONException {
        // Writes the same nine keys that fromJson reads back; user_unique_id is not among them.
        json.put("page_key",pageKey);
        json.put("refer_page_key",referPageKey);
        json.put("duration",duration);
        json.put("local_time_ms",localTimeMs);
        json.put("session_id",sessionId);
        json.put("tea_event_index",teaEventIndex);
        json.put("is_back",isBack);
        json.put("session_tag",sessionTag);
        json.put("play_tag",playTag);
    }

    @Override
    protected Event fromJson(@NonNull JSONObject json) {
        // Missing keys fall back to 0 or null. A play written with duration -1 keeps -1 only if
        // the key is present; a missing duration comes back as 0, which isPlay treats as a close.
        localTimeMs=json.optLong("local_time_ms",0);
        teaEventIndex=json.optLong("tea_event_index",0);
        sessionId=json.optString("session_id",null);
        pageKey=json.optString("page_key",null);
        referPageKey=json.optString("refer_page_key",null);
        duration=json.optLong("duration",0);
        isBack=json.optInt("is_back",0);
        sessionTag=json.optString("session_tag",null);
        playTag=json.optString("play_tag",null);
        return this;
    }

    @Override
    protected String describe() {
        // For a play on page "home", this appends " name:home duration:-1" to the base
        // description.
        return super.describe() + " " + "name:" + pageKey + " " + "duration:" + duration;
    }

    /**
     * A play opens an exposure: -1 marks a duration that has not been set yet. 0 is a real
     * duration, so an event with it closes one.
     */
    public boolean isPlay() {
        return duration == -1;
    }

    /**
     * A close of a part of a page (a key with ':') is pending: the session rules keep it apart
     * from the last full close. pageKey must be non-null, or this throws NullPointerException.
     */
    public boolean isPendingPlay() {
        return pageKey.contains(":");
    }

}
