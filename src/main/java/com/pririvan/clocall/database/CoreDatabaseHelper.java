/*
 * Single SQLiteOpenHelper for core.db at version 1. It creates the contacts, call log, contact,
 * phone, message thread and message tables when the file is first made. onUpgrade only logs the
 * old and new version numbers, so raising DATABASE_VERSION changes no schema.
 */
package com.pririvan.clocall.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pririvan.clocall.util.Logger;

public class CoreDatabaseHelper extends SQLiteOpenHelper {
    private static CoreDatabaseHelper instance;

    private static final String DATABASE_NAME = "core.db";

    private static final int DATABASE_VERSION = 1;

    private CoreDatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Stores the application context rather than the caller's, so the cached helper does not hold
     * on to an activity.
     */
    public static CoreDatabaseHelper getInstance(final Context context) {
        if (instance == null) {
            instance = new CoreDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Closes the helper and clears the singleton so the next getInstance builds a new one; it
     * needs a prior getInstance, since instance is dereferenced directly.
     */
    void releaseInstance() {
        instance.close();
        instance = null;
    }

    void createTables(final SQLiteDatabase db) {
        db.execSQL(DbContract.cpContactsTableSql());
        db.execSQL(DbContract.callLogTableSql());

        db.execSQL(DbContract.CREATE_CONTACT_TABLE);
        db.execSQL(DbContract.CREATE_PHONE_TABLE);

        db.execSQL(DbContract.msgThreadsTableSql());
        db.execSQL(DbContract.msgTableSql());
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        Logger.debug("onUpgrade database, newVersion=" + i1 + ", oldVersion=" + i);
    }
}
