package com.bytedance.embedapplog;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every record the engine handles. Each type names its table (getEventType) and its
 * columns (getColumns, null for none); toJson gives the uploaded form, toJsonBasic and fromJson
 * the form that fromString reads back.
 */
public abstract class Event {
    /** Creation time; the sort key of a batch. */
    public long localTimeMs;
    /** The running event number, set when the session rules handle the event. */
    public long teaEventIndex;
    public String sessionId;
    public String userUniqueId;
    public String datetime;
    public String abVersion;
    public String abSdkVersion;

    Event() {
        localTimeMs = System.currentTimeMillis();
    }

    protected abstract JSONObject toJson() throws JSONException;

    @NonNull
    public abstract Event fromCursor(@NonNull Cursor cursor);

    protected abstract void toContentValues(@NonNull ContentValues values);

    protected abstract String[] getColumns();

    protected abstract Event fromJson(@NonNull JSONObject json);

    protected abstract void toJsonBasic(@NonNull JSONObject json) throws JSONException;

    @NonNull
    abstract String getEventType();

    protected String describe() {
        return getEventType() + ", " + sessionId + ", " + teaEventIndex;
    }

    /**
     * The uploaded form, with datetime taken from localTimeMs. Null when toJson throws.
     */
    public JSONObject toJsonObject() {
        datetime = formatTime(localTimeMs);
        try {
            return toJson();
        } catch (JSONException e) {
            TeaLog.printError(e);
            return null;
        }
    }

    /**
     * The form fromString reads: toJsonBasic plus the type under "k_cls". It is how events travel
     * from a process that does not log to the main one. Null when toJsonBasic throws.
     */
    public String toBasicString() {
        JSONObject json = new JSONObject();
        try {
            json.put("k_cls", getEventType());
            toJsonBasic(json);
            return json.toString();
        } catch (JSONException e) {
            TeaLog.printError(e);
            return null;
        }
    }

    /**
     * Reads an event written as toJsonBasic plus its type under "k_cls". Null for an unknown type
     * or text that is not JSON.
     */
    public static Event fromString(String text) {
        try {
            JSONObject json = new JSONObject(text);
            Event event = create(json.optString("k_cls"));
            return event != null ? event.fromJson(json) : null;
        } catch (JSONException e) {
            TeaLog.printError(e);
            return null;
        }
    }

    /**
     * A blank event of the given type, or null when the type has no table.
     */
    static Event create(String type) {
        switch (type) {
            case "launch":
                return new Launch();
            case "event":
                return new CustomEvent();
            case "eventv3":
                return new EventV3(null, false, null);
            case "event_misc":
                return new EventMisc("", new JSONObject());
            case "page":
                return new AbEvent();
            case "succEvent":
                return new SessionEvent();
            case "pack":
                return new Pack();
            default:
                return null;
        }
    }

    /**
     * Local time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    @Override
    public String toString() {
        return describe();
    }
}
