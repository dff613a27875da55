package com.bytedance.embedapplog;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The engine's SQLite store: one table per event type, named by getEventType, with the columns of
 * getColumns. Saved events wait in their tables until getEvents packs them under the current
 * header; a pack stays until a send of it succeeds.
 */
class EventStore extends SQLiteOpenHelper {
    // "pack" last: the others are what a pack is made of.
    private static final String[] TABLES = {"launch", "event", "eventv3", "event_misc", "page", "succEvent", "pack"};
    private final HeaderManager headerSource;
    // Session ends wait here, having no table, each for the next pack.
    private final ArrayList<TerminateEvent> terminates = new ArrayList<TerminateEvent>();
    private volatile Launch sessionLaunch;

    EventStore(Application app, HeaderManager headerSource, Config config) {
        super(app, "embed_applog.db", null, 1);
        this.headerSource = headerSource;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            String[] columns = Event.create(table).getColumns();
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
            for (int i = 0; i < columns.length; i += 2) {
                sql.append(i > 0 ? ", " : "").append(columns[i]).append(' ').append(columns[i + 1]);
            }
            db.execSQL(sql.append(')').toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores each event that has a table and keeps each terminate for a pack; the others (time)
     * are not kept.
     */
    void saveEvents(ArrayList<Event> events) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Event event : events) {
                if (event.getColumns() != null) {
                    insert(db, event);
                } else if (event instanceof TerminateEvent) {
                    synchronized (terminates) {
                        terminates.add((TerminateEvent) event);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Once the header has loaded, packs the stored events into one pack: at most one launch and
     * one terminate (the others wait for a later round), pages as activities, custom events, v3
     * events, and misc and monitor records as log data. Returns every pack waiting to be sent.
     */
    ArrayList<Pack> getEvents() {
        SQLiteDatabase db = getWritableDatabase();
        JSONObject header = headerSource.getHeaderWithOaid();
        if (header != null) {
            db.beginTransaction();
            try {
                Launch launch = null;
                JSONArray[] parts = new JSONArray[TABLES.length - 1];
                int count = 0;
                for (int t = 0; t < parts.length; t++) {
                    parts[t] = new JSONArray();
                    // A launch is taken alone; every other table is taken whole.
                    Cursor cursor = query(db, TABLES[t], t == 0 ? "1" : null);
                    while (cursor.moveToNext()) {
                        Event event = Event.create(TABLES[t]).fromCursor(cursor);
                        if (event instanceof Launch) {
                            launch = (Launch) event;
                            Launch marked = sessionLaunch;
                            launch.isBackground = marked != null && marked.isBackground
                                    && TextUtils.equals(marked.sessionId, launch.sessionId);
                            db.delete(TABLES[t], "rowid = ?", new String[]{cursor.getString(cursor.getColumnCount() - 1)});
                        } else {
                            parts[t].put(event.toJsonObject());
                        }
                        count++;
                    }
                    cursor.close();
                    if (t > 0) {
                        db.delete(TABLES[t], null, null);
                    }
                }
                TerminateEvent terminate;
                synchronized (terminates) {
                    terminate = terminates.isEmpty() ? null : terminates.remove(0);
                }
                if (count > 0 || terminate != null) {
                    for (int i = 0; i < parts[5].length(); i++) {
                        parts[3].put(parts[5].opt(i));
                    }
                    Pack pack = new Pack();
                    pack.setFields(System.currentTimeMillis(), header, launch, terminate, parts[4], parts[1], parts[2], parts[3]);
                    insert(db, pack);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        ArrayList<Pack> packs = new ArrayList<Pack>();
        Cursor cursor = query(db, "pack", null);
        while (cursor.moveToNext()) {
            Pack pack = (Pack) new Pack().fromCursor(cursor);
            pack.rowId = cursor.getLong(4);
            packs.add(pack);
        }
        cursor.close();
        return packs;
    }

    /**
     * Deletes the packs that were sent; the failed ones stay with their failure code and one more
     * failed try counted.
     */
    void updateEvents(ArrayList<Pack> sent, ArrayList<Pack> failed) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Pack pack : sent) {
                db.delete("pack", "rowid = ?", new String[]{String.valueOf(pack.rowId)});
            }
            for (Pack pack : failed) {
                ContentValues values = new ContentValues();
                values.put("_fail", pack.fail);
                values.put("_full", pack.full + 1);
                db.update("pack", values, "rowid = ?", new String[]{String.valueOf(pack.rowId)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Marks the session's launch background when the session has no UI. The launch itself goes out
     * once, from its table, with the mark.
     */
    void setLaunch(JSONObject header, Launch launch, boolean hasUi) {
        launch.isBackground = !hasUi;
        sessionLaunch = launch;
    }

    private static void insert(SQLiteDatabase db, Event event) {
        ContentValues values = new ContentValues();
        event.toContentValues(values);
        db.insert(event.getEventType(), null, values);
    }

    /**
     * The table's columns in getColumns order, then its rowid; oldest first.
     */
    private static Cursor query(SQLiteDatabase db, String table, String limit) {
        String[] columns = Event.create(table).getColumns();
        String[] names = new String[columns.length / 2 + 1];
        for (int i = 0; i < columns.length; i += 2) {
            names[i / 2] = columns[i];
        }
        names[names.length - 1] = "rowid";
        return db.query(table, names, null, null, null, null, "rowid", limit);
    }
}
