/*
 * Records a monitoring counter event: an event name, a status string, a count, the monitor rate
 * and the day it was made. It moves between a SQLite row (getColumns, toContentValues,
 * fromCursor), a full JSON form (toJsonBasic and fromJson, which carry all ten columns) and a
 * smaller payload from toJson. The public constructor fills the monitoring values at creation
 * time; the package-private one leaves every field at 0 or null.
 */
package com.bytedance.embedapplog;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionEvent extends Event{
    private String eventName;
    private String monitorStatus;
    private int monitorNum;
    private int isMonitor;
    /**
     * Whole days since the epoch, taken from StartupFlags.currentDay and stored as an integer
     * column.
     */
    private long date;
    /**
     * Also returned as the event type. It is a non-final static, so all instances see the same
     * value.
     */
    static String SUCC_EVENT = "succEvent";
    public int monitorRate;
    public long appId;

    @Override
    @NonNull
    String getEventType() {
        return SUCC_EVENT;
    }

    SessionEvent(){ }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json=new JSONObject();
        json.put("event_name", eventName);
        json.put("is_monitor", isMonitor);
        json.put("bav_monitor_rate", monitorRate);
        json.put("monitor_status", monitorStatus);
        json.put("monitor_num", monitorNum);
        return json;
    }

    @NonNull
    @Override
    public Event fromCursor(@NonNull Cursor cursor) {
        // Positional reads follow getColumns order, from local_time_ms at 0 to date at 9, so both
        // lists must change together.
        localTimeMs=cursor.getLong(0);
        teaEventIndex=cursor.getLong(1);
        sessionId=cursor.getString(2);
        userUniqueId=cursor.getString(3);
        eventName=cursor.getString(4);
        isMonitor=cursor.getInt(5);
        monitorRate=cursor.getInt(6);
        monitorStatus=cursor.getString(7);
        monitorNum=cursor.getInt(8);
        date=cursor.getLong(9);
        return this;
    }

    @Override
    protected void toContentValues(@NonNull ContentValues values) {
        values.put("local_time_ms",localTimeMs);
        values.put("tea_event_index",teaEventIndex);
        values.put("session_id",sessionId);
        values.put("user_unique_id",userUniqueId);
        values.put("event_name",eventName);
        values.put("is_monitor",isMonitor);
        values.put("bav_monitor_rate",monitorRate);
        values.put("monitor_status",monitorStatus);
        values.put("monitor_num",monitorNum);
        values.put("date",date);
    }

    @Override
    protected String[] getColumns() {
        return new String[]{
                "local_time_ms","integer",
                "tea_event_index","integer",
                "session_id","varchar",
                "user_unique_id","varchar",
                "event_name","varchar",
                "is_monitor","integer",
                "bav_monitor_rate","integer",
                "monitor_status","varchar",
                "monitor_num","integer",
                "date","integer",
        };
    }

    @Override
    protected void toJsonBasic(@NonNull JSONObject json) throws JSONException {
        json.put("local_time_ms",localTimeMs);
        json.put("tea_event_index",teaEventIndex);
        json.put("session_id",sessionId);
        json.put("user_unique_id",userUniqueId);
        json.put("event_name",eventName);
        json.put("is_monitor",isMonitor);
        json.put("bav_monitor_rate",monitorRate);
        json.put("monitor_status",monitorStatus);
        json.put("monitor_num",monitorNum);
        json.put("date",date);
    }

    @Override
    protected Event fromJson(@NonNull JSONObject json) {
        // Each missing key falls back to 0 or null. A JSON object without is_monitor therefore
        // comes back with isMonitor 0, even if the public constructor first set it to 1.
        localTimeMs=json.optLong("local_time_ms",0);
        teaEventIndex=json.optLong("tea_event_index",0);
        sessionId=json.optString("session_id",null);
        userUniqueId=json.optString("user_unique_id",null);
        eventName=json.optString("event_name",null);
        isMonitor=json.optInt("is_monitor",0);
        monitorRate=json.optInt("bav_monitor_rate",0);
        monitorStatus=json.optString("monitor_status",null);
        monitorNum=json.optInt("monitor_num",0);
        date=json.optLong("date",0);
        return this;
    }

    /**
     * Marks the event as monitored and captures the current monitor rate and day. For example,
     * name "launch", status "succ" and num 3 give monitor_num 3 with is_monitor 1. Time, index and
     * session fields are not set here.
     */
    public SessionEvent(String eventName, String status, int num){
        isMonitor =1;
        monitorRate= AppLog.getMonitorRate();
        this.eventName=eventName;
        monitorStatus=status;
        monitorNum=num;
        date=StartupFlags.currentDay();
    }
}
