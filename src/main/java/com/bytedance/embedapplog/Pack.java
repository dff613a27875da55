/*
 * Bundles one upload request: a header, an optional launch and terminate event, and arrays of page
 * activities, v1 events, v3 events and misc log entries. setFields loads these parts, toJson
 * assembles them into one request object, and toContentValues stores that request, compressed and
 * encrypted by AppLog, as a blob in _data. fromCursor reloads only the timestamp, the blob and the
 * full flag and clears every part, so a loaded pack carries its payload in data alone. The
 * storage-JSON methods only log an error.
 */
package com.bytedance.embedapplog;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pack extends Event {
    private TerminateEvent terminate;
    private Launch launch;
    private JSONObject header;
    private JSONArray eventsV3;
    /**
     * Compressed, encrypted request as read from the _data column by fromCursor.
     */
    public byte[] data;
    int full;
    public int fail;
    // The row the pack is stored in, once loaded.
    long rowId;
    private JSONArray activities;
    private JSONArray events;
    private JSONArray logData;

    public Pack() {

    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject req = new JSONObject();
        req.put("magic_tag", "ss_app_log");
        req.put("header", header);
        req.put("time_sync", NetworkClient.timeSync);

        int events = 0;
        int activities = 0;
        int events_v3 = 0;
        int misc = 0;

        if (launch != null) {
            JSONArray launchs = new JSONArray();
            launchs.put(launch.toJsonObject());
            req.put("launch", launchs);
        }
        if (terminate != null) {
            JSONObject json = terminate.toJsonObject();
            activities = this.activities != null ? this.activities.length() : 0;
            JSONArray aa = new JSONArray();
            for (int i = 0; i < activities; i++) {
                // Each activity is a JSON string whose params field is itself JSON text holding
                // page_key and duration; malformed text throws JSONException out of toJson.
                JSONObject page = new JSONObject(new JSONObject(this.activities.optString(i)).optString("params"));
                JSONArray as = new JSONArray();
                as.put(0, page.optString("page_key", ""));
                // Rounds milliseconds up to whole seconds: 1500 gives 2, 1000 gives 1, 0 gives 0.
                int duration2 = (page.optInt("duration", 0) + 999) / 1000;
                as.put(1, duration2);
                aa.put(as);
            }
            if (activities > 0) {
                // The [page_key, seconds] pairs go inside the terminate object under this key, and
                // only when there is at least one.
                json.put("activites", aa);
            }
            JSONArray ja = new JSONArray();
            ja.put(json);
            req.put("terminate", ja);
        }
        events = this.events != null ? this.events.length() : 0;
        if (events > 0) {
            req.put("event", this.events);

        }
        activities = this.activities != null ? this.activities.length() : 0;

        // Activities are also sent as v3 events: with no v3 array the activities array itself is
        // used, otherwise its items are appended to the v3 array in place, so that array grows on
        // each call.
        if (this.eventsV3 == null) {
            this.eventsV3 = this.activities;
        } else {
            if (activities > 0) {
                for (int i = 0; i < activities; i++) {
                    Object obj = this.activities.get(i);
                    this.eventsV3.put(obj);
                }
            }
        }
        events_v3 = this.eventsV3 != null ? this.eventsV3.length() : 0;
        if (events_v3 > 0) {
            req.put("event_v3", this.eventsV3);
        }
        misc = this.logData != null ? this.logData.length() : 0;
        if (misc > 0) {
            req.put("log_data", this.logData);
        }
        TeaLog.info("wP {" + (launch == null ? "la" : launch) + ", " +
                (terminate == null ? "te" : terminate) + ", p: " + activities + ", v1: " + events + ", v3: " + events_v3 + "}"
                + ", m: " + misc + "}", null);
        return req;
    }

    @Override
    @NonNull
    public Event fromCursor(@NonNull Cursor cursor) {
        localTimeMs = cursor.getLong(0);
        this.data = cursor.getBlob(1);
        // Index 3 is _full in getColumns order.
        this.full = cursor.getInt(3);

        header = null;
        launch = null;
        terminate = null;
        activities = null;
        events = null;
        eventsV3 = null;
        logData = null;
        return this;
    }

    @Override
    protected String[] getColumns() {
        return new String[]{
                "local_time_ms",
                "integer",
                "_data",
                "blob",
                "_fail",
                "integer",
                "_full",
                "integer"
        };
    }

    @Override
    protected void toContentValues(@NonNull ContentValues values) {
        // The row time is the moment of storing, not the localTimeMs set by setFields.
        values.put("local_time_ms", System.currentTimeMillis());
        values.put("_data", AppLog.compressAndEncrypt(this.toJsonObject().toString()));
    }


    @Override
    protected void toJsonBasic(@NonNull JSONObject json) {
        TeaLog.printError(null);
    }

    @Override
    protected Event fromJson(@NonNull JSONObject json) {
        TeaLog.printError(null);
        // Returns null; a pack is rebuilt through fromCursor instead.
        return null;
    }

    /**
     * Must run before toJson or toContentValues, which read only these fields; any part may be
     * null and is then left out of the request.
     */
    void setFields(long timeStamp, JSONObject header, Launch launch, TerminateEvent terminate,
                   JSONArray activities, JSONArray events, JSONArray eventsV3, JSONArray misc) {
        localTimeMs = timeStamp;
        this.header = header;
        this.launch = launch;
        this.terminate = terminate;
        this.activities = activities;
        this.events = events;
        this.eventsV3 = eventsV3;
        this.logData = misc;
    }

    @Override
    @NonNull String getEventType() {
        return "pack";
    }
}
