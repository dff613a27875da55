/*
 * Opens the SQLite database file click_event at schema version 1 and creates the click_event table
 * the first time.
 */
package com.ss.android.downloadlib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The database of ad click events: table click_event(ad_id, req_id, time). */
class ClickEventDbHelper extends SQLiteOpenHelper {
    /**
     * Column names in table order, with _id first as the autoincrement key.
     */
    static final String[] COLUMNS = {"_id", "ad_id", "req_id", "time"};

    ClickEventDbHelper(Context context) {
        super(context, "click_event", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet.
        db.execSQL("CREATE TABLE click_event (_id INTEGER PRIMARY KEY AUTOINCREMENT, ad_id INTEGER, req_id TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
