/*
 * Looks up contacts and names in the local phone, contact, call_log and cp_contacts tables and in
 * the system contacts provider. One instance from getInstance keeps the application context and a
 * cached readable database in static fields. Name and flag lookups read the first matching row,
 * close their cursor, and fall back to null or "Y" when nothing matches or an error occurs. The
 * search methods build LIKE queries on the phone table through queryPhones, each sorted by initial
 * then qp. They return open cursors that the caller must close.
 */
package com.pririvan.clocall.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pririvan.clocall.database.DbContract.CallLogColumns;
import com.pririvan.clocall.database.DbContract.CpContactsColumns;
import com.pririvan.clocall.database.DbContract.TableNames;
import com.pririvan.clocall.util.Logger;

import static com.pririvan.clocall.database.DbContract.ContactColumns.CONTACT_ID;
import static com.pririvan.clocall.database.DbContract.ContactColumns.DISPLAY_NAME;
import static com.pririvan.clocall.database.DbContract.ContactColumns.ID;
import static com.pririvan.clocall.database.DbContract.ContactColumns.INITIAL;
import static com.pririvan.clocall.database.DbContract.ContactColumns.JP;
import static com.pririvan.clocall.database.DbContract.ContactColumns.JP_NUM;
import static com.pririvan.clocall.database.DbContract.ContactColumns.LAST_UPDATE_TIME;
import static com.pririvan.clocall.database.DbContract.ContactColumns.LOOKUP_KEY;
import static com.pririvan.clocall.database.DbContract.ContactColumns.NUMBER;
import static com.pririvan.clocall.database.DbContract.ContactColumns.PHOTO_ID;
import static com.pririvan.clocall.database.DbContract.ContactColumns.PHOTO_URI;
import static com.pririvan.clocall.database.DbContract.ContactColumns.QP;
import static com.pririvan.clocall.database.DbContract.ContactColumns.QP_NUM;

public class ContactDao {

    /**
     * Sort used for every phone and contact listing: by initial, then by qp ascending.
     */
    private static final String ORDER_BY_INITIAL_QP = "initial , qp ASC";

    private static ContactDao instance;
    private static SQLiteDatabase database;
    private static Context appContext;

    private ContactDao(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Projection shared by queryPhones and queryAllContacts; the phone and contact tables define
     * these same columns.
     */
    public static final String[] COLUMNS = {
            ID,
            CONTACT_ID,
            DISPLAY_NAME,
            LOOKUP_KEY,
            PHOTO_ID,
            PHOTO_URI,
            NUMBER,
            JP,
            QP,
            JP_NUM,
            QP_NUM,
            INITIAL,
            LAST_UPDATE_TIME
    };

    /**
     * Synchronized on the instance, so searches in this class run one query at a time; the
     * returned cursor stays open for the caller.
     */
    private synchronized Cursor queryPhones(String selection, String[] selectionArgs) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(TableNames.PHONE, COLUMNS,
                selection, selectionArgs,
                null, null, ORDER_BY_INITIAL_QP
        );
    }

    public static synchronized ContactDao getInstance(Context context) {
        if (instance == null) {
            instance = new ContactDao(context);
        }
        return instance;
    }

    private SQLiteDatabase getReadableDatabase() {
        // Reopens through ContactDatabaseUtils when nothing is cached yet or the cached handle has
        // been closed.
        if (database == null || !database.isOpen()) {
            database = ContactDatabaseUtils.getDatabaseHelper(appContext).getReadableDatabase();
        }
        return database;
    }

    /**
     * 获取通话记录中的内容
     */
    public String getCallLogDisplayName(String number, String companyUser) {
        Cursor cursor = null;
        try {
            Logger.debug("CallLogDisplayName start");
            SQLiteDatabase db = getReadableDatabase();
            // Matches on both number and the company-user flag, so one number can give a different
            // name for each flag value. No order is given, so when several rows match, whichever
            // row SQLite returns first wins.
            String selection = CallLogColumns.NUMBER + "=? and " + CallLogColumns.COMPANY_USER + "=?";
            String[] selectionArgs = {number, companyUser};
            cursor = db.query(TableNames.CALL_LOG, null,
                    selection, selectionArgs,
                    null, null, null
            );
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
            }
        } catch (Exception e) {
            Logger.error("CallLogDisplayName error", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 获取开放账号号码中对应的姓名
     */
    public String getCompanyDisplayName(String number) {
        Cursor cursor = null;
        try {
            Logger.debug("companyDisplayName start");
            SQLiteDatabase db = getReadableDatabase();
            String selection = CpContactsColumns.NUMBER + "=?";
            String[] selectionArgs = {number};
            cursor = db.query(TableNames.CP_CONTACTS, null,
                    selection, selectionArgs,
                    null, null, null
            );
            if (cursor != null && cursor.moveToFirst()) {
                // Returns the name of the first cp_contacts row whose number matches exactly, or
                // null when there is none or the query fails.
                return cursor.getString(cursor.getColumnIndex(CpContactsColumns.NAME));
            }
        } catch (Exception e) {
            Logger.error("companyDisplayName error", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 根据号码查找系统内联系人
     */
    public String getLocalName(String number) {
        // A null or empty number is returned as given, without a query.
        if (TextUtils.isEmpty(number))
            return number;

        Cursor cursor = null;
        try {
            Logger.debug("getLocalName start");
            SQLiteDatabase db = getReadableDatabase();
            String selection = NUMBER + "=?";
            String[] selectionArgs = {number};
            // Matches the phone table's number column exactly, so a number stored in another
            // format is not found and null is returned.
            cursor = db.query(TableNames.PHONE, null,
                    selection, selectionArgs,
                    null, null, null
            );
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
            }
        } catch (Exception e) {
            Logger.error("getLocalName error", e);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return null;
    }


    public String getLookupKey(String mNumber) {

        ContentResolver contactHelper = appContext.getContentResolver();
        // PhoneLookup's filter URI matches by phone number rather than by exact text; the number
        // is URI-encoded as a path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(mNumber));
        String[] projection = new String[]{ContactsContract.PhoneLookup.LOOKUP_KEY};
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        String lookupKey = null;
        Cursor mCursor = null;
        try {
            mCursor = contactHelper.query(uri, projection, selection,
                    selectionArgs, sortOrder);
            if (mCursor != null && mCursor.moveToFirst()) {
                // Only the first matching contact's key is used; it stays null if no contact
                // matches or the query fails.
                lookupKey = mCursor.getString(0); //0表示LOOKUP KEY这一栏的值

            }
        } catch (Exception e) {
            Logger.error("getLookupKey error", e);
        } finally {
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }
        }
        return lookupKey;
    }


    /**
     * 检测电话号码是否显示
     */
    public String isShowCompanyNumber(String number) {
        // Same lookup as CallLogDao.isShowCompanyUser, but on this class's readable handle;
        // unknown numbers and errors give "Y".
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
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
            Logger.error("isShowCompanyNumber error", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return "Y";
    }

    /**
     * 按简拼数字和电话号码搜索联系人，结果按匹配程度依次合并
     */
    public Cursor searchAllMatches(String cond) {
        // Four tiers, matched first on jp_num and then on the number, each tier excluding rows
        // found by the earlier ones. For cond "23": A gets jp_num "23", B gets jp_num "234", C
        // gets jp_num "123", and D gets a number such as "5523" whose jp_num and qp_num do not
        // contain "23".
        Cursor cursorA = queryPhones(JP_NUM + "=?", new String[]{cond});
        // The != test keeps exact matches, already in cursorA, out of this tier.
        Cursor cursorB = queryPhones(JP_NUM + " !=? and " + JP_NUM + " like ? ", new String[]{cond, cond + "%"});
        // Excludes prefix matches, which cursorA and cursorB already return.
        Cursor cursorC = queryPhones(JP_NUM + " not like ? and " + JP_NUM + " like ?", new String[]{cond + "%", "%" + cond + "%"});
        // Rows whose jp_num or qp_num is NULL fail these NOT LIKE tests in SQL and are left out of
        // this tier.
        Cursor cursorD = queryPhones(
                NUMBER + " like ? and "
                        + JP_NUM + " not like ? and "
                        + QP_NUM + " not like ? "
                , new String[]{"%" + cond + "%", "%" + cond + "%", "%" + cond + "%"}
        );
        Cursor[] cursors = {cursorA, cursorB, cursorC, cursorD};
        // MergeCursor reads the four cursors one after another, so tier order is kept; closing it
        // closes all four.
        return new MergeCursor(cursors);
    }

    /**
     * 搜索汉字的【全拼】、汉字的【简拼】的联系人
     */
    public Cursor searchByJpOrQp(String cond) {
        // Tries jp substring matches first; getCount runs the query, so an empty result can be
        // detected.
        Cursor cursor = queryPhones(JP + " like ?", new String[]{"%" + cond + "%"});
        if (cursor != null && cursor.getCount() > 0) {
            return cursor;
        } else if (cursor != null && !cursor.isClosed()) {
            // The empty jp cursor is closed before the qp query replaces it.
            cursor.close();
        }
        // Reached only when no jp row matched; the qp result is returned even when it is also
        // empty.
        return queryPhones(QP + " like ?", new String[]{"%" + cond + "%"});
    }

    public Cursor searchByDisplayName(String pattern) {
        // A substring match; any % or _ in the pattern acts as a LIKE wildcard.
        return queryPhones(DISPLAY_NAME + " like ?", new String[]{"%" + pattern + "%"});
    }

    public Cursor searchByPhoneNumber(String cond) {
        return queryPhones(NUMBER + " like ?", new String[]{"%" + cond + "%"});
    }

    /**
     * Reads the contact table instead of phone, with the same columns and order.
     */
    public synchronized Cursor queryAllContacts() {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(TableNames.CONTACT, COLUMNS,
                null, null,
                null, null, ORDER_BY_INITIAL_QP
        );
    }
}
