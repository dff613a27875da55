/*
 * Stores and reads the app's own call history in the call_log table, and answers whether a number
 * in cp_contacts should be shown. One instance, from getInstance, keeps the application context
 * and a cached writable database handle in static fields. It reopens that handle through
 * ContactDatabaseUtils when it is missing or closed. Inserts and call-log queries first need
 * AppConfig to report user info, and otherwise return -1 or null. The query methods hand their
 * open cursors to the caller, who must close them; only isShowCompanyUser closes its own cursor.
 */
package com.pririvan.clocall.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.database.DbContract.CpContactsColumns;
import com.pririvan.clocall.database.DbContract.TableNames;
import com.pririvan.clocall.util.Logger;

import static com.pririvan.clocall.database.DbContract.CallLogColumns.COMPANY_USER;
import static com.pririvan.clocall.database.DbContract.CallLogColumns.DATA;
import static com.pririvan.clocall.database.DbContract.CallLogColumns.DISPLAY_NAME;
import static com.pririvan.clocall.database.DbContract.CallLogColumns.DURATION;
import static com.pririvan.clocall.database.DbContract.CallLogColumns.NUMBER;
import static com.pririvan.clocall.database.DbContract.CallLogColumns.TYPE;

public class CallLogDao {
    private static CallLogDao instance;
    /**
     * Reused by every method and across calls; it is replaced only when it is null or no longer
     * open.
     */
    private static SQLiteDatabase database;
    private static Context appContext;

    private CallLogDao(Context context) {
        // The application context outlives any activity, so holding it in a static field does not
        // keep a screen alive.
        appContext = context.getApplicationContext();
    }

    /**
     * Opening errors are not caught here: in insertCallLog they reach the caller, while the query
     * methods call this inside their try blocks.
     */
    private SQLiteDatabase getWritableDatabase() throws RuntimeException {
        if (database == null || !database.isOpen()) {
            database = ContactDatabaseUtils.getDatabaseHelper(appContext).getWritableDatabase();
        }
        return database;
    }

    public static synchronized CallLogDao getInstance(Context context) {
        if (instance == null) {
            instance = new CallLogDao(context);
        }
        return instance;
    }

    /**
     * 插入通话记录
     *
     * @param displayName 联系人在系统中显示的姓名,如果没有,存电话号码
     * @param number      电话号码
     * @param type        通话类型
     * @param duration    通话时长
     * @param companyUser 是否是开放账号
     */
    public long insertCallLog(String displayName, String number, int type, long duration, String companyUser) {
        // Without user info nothing is written, and -1 is returned, the same value SQLite's insert
        // gives on failure.
        if (!AppConfig.getInstance().hasUserInfo()) {
            return -1;
        }
        if (TextUtils.isEmpty(number))
            return -1;
        SQLiteDatabase db = getWritableDatabase();
        // Stays -1 if insert throws, so the caller sees one failure value for every error path.
        long threadId = -1;
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(NUMBER, number);
            values.put(DURATION, duration);
            values.put(TYPE, type);
            // The data column holds the insert time in epoch milliseconds; queryAllCallLogs and
            // the per-number queries sort on it.
            values.put(DATA, System.currentTimeMillis());
            // A null or empty name falls back to the number, so every row has a display name for
            // the grouping in queryAllCallLogs.
            values.put(DISPLAY_NAME, TextUtils.isEmpty(displayName) ? number : displayName);
            values.put(COMPANY_USER, companyUser);
            threadId = db.insert(TableNames.CALL_LOG, null, values);
            Logger.debug("===> insert call_log, threadId=" + threadId);
            // Commits only for a real row id; a -1 from insert, or an exception, leaves the
            // transaction unmarked so endTransaction rolls it back.
            if (threadId > 0) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Logger.error("insertCallLog error", e);
        } finally {
            // endTransaction must follow beginTransaction on every path, including failures, or
            // the transaction would stay open on this connection.
            try {
                db.endTransaction();
            } catch (Exception e) {
                Logger.error("insertCallLog e: ", e);
            }
        }
        return threadId;
    }

    /**
     * 检测电话号码是否显示
     */
    public String isShowCompanyUser(String number) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Only the first cp_contacts row whose number equals the argument exactly is read.
            String selection = CpContactsColumns.NUMBER + "=?";
            String[] selectionArgs = {number};
            cursor = db.query(TableNames.CP_CONTACTS, null,
                    selection, selectionArgs,
                    null, null, null
            );
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(CpContactsColumns.IS_SHOW_NUMBER));
            }
        } catch (Exception e) {
            Logger.error("isShowCompanyUser error", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Numbers not in cp_contacts, and any query error, count as "Y"; a row whose isShowNumber
        // is NULL returns null instead.
        return "Y";
    }

    /**
     * 通话记录列表
     */
    Cursor queryAllCallLogs() {
        if (!AppConfig.getInstance().hasUserInfo()) {
            return null;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Collapses each number, display name and company-user combination into one row,
            // newest group first. With max() in the select list, SQLite fills the other columns
            // from the row holding the max data value. For example, calls to one number at 100 and
            // 200 give a single row showing the call at 200. On error the warning is logged and
            // null is returned.
            cursor = db.rawQuery("SELECT *, max(" + DATA + ") as maxdata FROM " + TableNames.CALL_LOG + " GROUP BY " + NUMBER + "," + DISPLAY_NAME + ","
                            + COMPANY_USER + " ORDER BY maxdata DESC;",
                    null);
        } catch (Exception e) {
            Logger.warn("queryAllCallLog ==> " + e);
        }
        return cursor;
    }

    /**
     * 查询个人通话记录数据库中[指定的电话号码]的通信记录
     */
    Cursor queryPersonalCallLogByNumber(String number) throws SQLiteException {
        if (!AppConfig.getInstance().hasUserInfo()) {
            return null;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            String selection = NUMBER + "=? and " + COMPANY_USER + "=?";
            // "N" picks rows stored with companyUser "N"; rows come newest first.
            String[] selectionArgs = {number, "N"};
            String sortOrder = DATA + " desc";
            cursor = db.query(TableNames.CALL_LOG, null, selection, selectionArgs, null, null, sortOrder);
        } catch (Exception e) {
            Logger.error("queryCompanyCallLogByNumber error", e);
        }
        return cursor;
    }

    /**
     * 查询个人通话记录数据库中[开放账号]的通信记录
     */
    Cursor queryCompanyCallLogByNumber(String number) throws SQLiteException {
        if (!AppConfig.getInstance().hasUserInfo()) {
            return null;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            String selection = NUMBER + "=? and " + COMPANY_USER + "=?";
            // Differs from queryPersonalCallLogByNumber only in matching company_user "Y".
            String[] selectionArgs = {number, "Y"};
            String sortOrder = DATA + " desc";
            cursor = db.query(TableNames.CALL_LOG, null, selection, selectionArgs, null, null, sortOrder);
        } catch (Exception e) {
            Logger.error("queryCompanyCallLogByNumber error", e);
        }
        return cursor;
    }
}
