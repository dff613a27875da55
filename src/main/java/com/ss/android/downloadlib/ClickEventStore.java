/*
 * Records ad clicks in a local SQLite table, keyed by ad id and the req_id field parsed from a
 * JSON string, and reports whether a matching click exists within the last 14 days. One lazily
 * created instance opens the writable database once. If that open fails, the database field stays
 * null, and saving and lookup then quietly do nothing or return false. Saving inserts a row and
 * then prunes rows older than 14 days for the same ad and req_id. Two settings checks read
 * click_event_switch, where 1 means enabled and 2 means deferred.
 */
package com.ss.android.downloadlib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.ss.android.downloadlib.clean.AppContextHolder;
import com.ss.android.downloadlib.utils.DownloadUtils;

import org.json.JSONObject;

import sdk.download.core.common.base.setting.DownloadSettings;

public class ClickEventStore {
    /**
     * Volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly built instance.
     */
    private static volatile ClickEventStore instance;
    private SQLiteDatabase database;

    private ClickEventStore() {
        SQLiteOpenHelper helper = new ClickEventDbHelper(AppContextHolder.getContext());
        try {
            // If this throws, database stays null, and every guarded method below treats the store
            // as unavailable.
            this.database = helper.getWritableDatabase();
        } catch (Throwable th) {
            DownloadUtils.logError(th);
        }
    }

    public static ClickEventStore getInstance() {
        if (instance == null) {
            synchronized (ClickEventStore.class) {
                if (instance == null) {
                    instance = new ClickEventStore();
                }
            }
        }
        return instance;
    }

    private void deleteExpiredClickEvent(long j, String str) {
        if (this.database != null && this.database.isOpen() && j > 0 && !TextUtils.isEmpty(str)) {
            try {
                // A JSON string without req_id deletes nothing. Rows are removed only when their
                // time is before now minus 14 days; for example, now 2,000,000,000,000 gives a
                // cutoff of 1,998,790,400,000.
                String optString = new JSONObject(str).optString("req_id");
                if (!TextUtils.isEmpty(optString)) {
                    // 1209600000 ms = 14 days
                    this.database.delete("click_event", "time < ? AND ad_id = ? AND req_id = ?", new String[]{String.valueOf(System.currentTimeMillis() - 1209600000), String.valueOf(j), optString});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void saveClickEvent(long j, String str) {
        if (this.database != null && this.database.isOpen() && j > 0 && !TextUtils.isEmpty(str)) {
            try {
                String optString = new JSONObject(str).optString("req_id");
                if (!TextUtils.isEmpty(optString)) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("ad_id", Long.valueOf(j));
                    contentValues.put("req_id", optString);
                    contentValues.put("time", Long.valueOf(System.currentTimeMillis()));
                    this.database.insert("click_event", null, contentValues);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs outside the try, so pruning still happens when the insert threw.
            deleteExpiredClickEvent(j, str);
        }
    }

    public boolean isClickEventEnabled() {
        return DownloadSettings.obtainGlobal().optInt("click_event_switch", 0) == 1;
    }

    public boolean hasClickEvent(long j, String str) {
        if (this.database != null && this.database.isOpen() && j > 0 && !TextUtils.isEmpty(str)) {
            Cursor cursor = null;
            try {
                String optString = new JSONObject(str).optString("req_id");
                if (TextUtils.isEmpty(optString)) {
                    return false;
                }
                // The strict ">" here and the "<" in the delete mean a row stamped exactly at the
                // cutoff is neither matched nor pruned.
                cursor = this.database.query("click_event", ClickEventDbHelper.COLUMNS, "time > ? AND ad_id = ? AND req_id = ?", new String[]{String.valueOf(System.currentTimeMillis() - 1209600000), String.valueOf(j), optString}, null, null, null, null);
                // Duplicate rows from repeated saves still give true, since only a count above
                // zero matters.
                return cursor.getCount() > 0;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                // The finally closes the cursor on the found, not-found and exception paths alike.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    public boolean isClickEventDeferred() {
        // Any other switch value, including the default 0, makes both this check and
        // isClickEventEnabled false.
        return DownloadSettings.obtainGlobal().optInt("click_event_switch", 0) == 2;
    }
}
