/*
 * Incrementally copies the system contacts provider into the local contact and phone tables. run
 * checks permission and the IS_UPDATING flag, then performUpdate works under UPDATE_LOCK. It
 * deletes local rows for contacts deleted or changed since the stored last-update time, and rows
 * stamped later than that time. It then re-inserts changed contacts and phones with qp, jp,
 * T9-digit and initial columns. The stored time is advanced only when phone rows were found, and
 * CONTACT_UPDATED_URI is notified at the end.
 */
package com.pririvan.clocall.contacts;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Binder;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.database.ContactDatabaseUtils;
import com.pririvan.clocall.database.DbContract;
import com.pririvan.clocall.util.Logger;
import com.pririvan.clocall.util.PermissionRequester;
import com.pririvan.clocall.util.PinyinUtils;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

class ContactUpdateTask implements Runnable {
    /**
     * Static, so it is shared by every instance; each scheduling creates a new task, yet updates
     * still run one at a time.
     */
    private static final Object UPDATE_LOCK = new Object();
    /**
     * Shared by all instances; a task that finds it set returns at once without touching the
     * database.
     */
    private static final AtomicBoolean IS_UPDATING = new AtomicBoolean(false);
    private final Context appContext;

    /**
     * 构造
     */
    ContactUpdateTask(Context context) {
        // Keeps the application context, which lives as long as the process, because the task runs
        // later on a pool thread.
        appContext = context.getApplicationContext();
    }

    /**
     * 检查指定的 AppOps 操作是否被允许
     */
    private boolean checkAppOp(Context context, int op) {

        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        boolean allow;
        try {
            // Calls AppOpsManager.checkOp(int, int, String) through reflection with an int op
            // code. Outside a binder call, Binder.getCallingUid returns this process's own uid.
            // Any reflection or invocation failure is logged and treated as not allowed.
            Method method = AppOpsManager.class.getDeclaredMethod("checkOp",
                    int.class, int.class, String.class);
            int result = (Integer) method.invoke(manager, op, Binder.getCallingUid(), context.getPackageName());
            allow = result == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            Logger.error("checkOps error", e);
            allow = false;
        }
        return allow;

    }

    private boolean isReadContactsAllowed(Context context) {
        return checkAppOp(context, 4);
    }

    private void performUpdate() {
        // 获取联系人数据库
        final SQLiteDatabase database = ContactDatabaseUtils.getDatabaseHelper(appContext).getWritableDatabase();
        synchronized (UPDATE_LOCK) {
            Logger.debug("Starting to update database");
            // Used both as a bound selection argument and as text joined into delete clauses. The
            // value "0" is treated below as meaning no earlier update was recorded.
            final String lastUpdateMillis = String.valueOf(AppConfig.getInstance().getLastContactUpdateMillis());
            final long currentMillis = System.currentTimeMillis();
            Logger.debug("lastUpdateMillis:" + lastUpdateMillis + ", currentMillis:" + currentMillis);
            // 删除系统中已删除的联系人
            removeDeletedContacts(database, lastUpdateMillis);
            // 删除最后更新时间晚于上次更新时间的条目
            removeOutdatedEntries(database, lastUpdateMillis);
            Logger.debug("Finished deleting deleted entries");
            // 删除上次更新后发生变化的联系人
            if (!lastUpdateMillis.equals("0")) {
                removeUpdatedContacts(database, lastUpdateMillis);
                Logger.debug("Finished deleting entries belonging to updated contacts");
            }
            // 不同于手机中直接插入所有联系人，这里只更新与原始手机通讯录中发生变化的联系人
            final int insertContactResult = insertUpdatedContacts(database, lastUpdateMillis, currentMillis);
            Logger.debug("Finished insert updated Contacts, count:" + insertContactResult);

            final int insertPhoneResult = insertUpdatedPhones(database, lastUpdateMillis, currentMillis);
            Logger.debug("Finished insert updated Phones, count:" + insertPhoneResult);

            // If contacts changed but the phone query found no rows, the time stays at the old
            // value L. The contact rows just stamped with currentMillis T > L are then removed by
            // removeOutdatedEntries on the next run and inserted again.
            if (insertPhoneResult > 0) {
                // 记录最后更新时间
                AppConfig.getInstance().setLastContactUpdateMillis(currentMillis);
            }
            // 通知数据库更新
            final ContentResolver contentResolver = appContext.getContentResolver();
            // Listeners are told after each run, even when nothing was inserted.
            contentResolver.notifyChange(DbContract.CONTACT_UPDATED_URI, null, false);

            final long duration = System.currentTimeMillis()  - currentMillis;
            Logger.debug("Contact update duration:" + duration);
        }
    }

    /**
     * 更新联系人数据库 contact
     */
    private int insertUpdatedContacts(SQLiteDatabase database, String startTimeStr, Long currentMillis) {
        // Restricted to the default directory. The selection also drops contacts whose lookup
        // value is 1000 characters or longer.
        final Uri queryUri = ContactsContract.Contacts.CONTENT_URI.buildUpon().appendQueryParameter(
                ContactsContract.DIRECTORY_PARAM_KEY,
                String.valueOf(ContactsContract.Directory.DEFAULT)).build();
        final String[] contactsProjection = {ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.PHOTO_ID,
                ContactsContract.Contacts.PHOTO_URI};

        final Cursor contactCursor = appContext.getContentResolver().
                query(queryUri, contactsProjection, "contact_last_updated_timestamp > ? AND length(lookup) < 1000",
                        new String[]{startTimeStr}, null);

        if (contactCursor == null) {
            Logger.warn("updateContact query received null for cursor");
            return 0;
        } else {
            // The returned count is the number of queried rows, read before any insert.
            final int contactCount = contactCursor.getCount();
            Logger.warn("updateContact Count: " + contactCursor.getCount());

            database.beginTransaction();
            SQLiteStatement insert = null;
            try {
                insert = database.compileStatement("INSERT INTO contact (contact_id, display_name, lookup_key, photo_id, photo_uri, number, qp, jp, qp_num, jp_num, initial, last_update_time)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)");

                // Resets the cursor to before the first row so the loop starts at row 0.
                contactCursor.moveToPosition(-1);
                while (contactCursor.moveToNext()) {
                    long contactId = contactCursor.getLong(0);
                    String displayName = contactCursor.getString(1);
                    String lookupKey = contactCursor.getString(2);
                    long photoId = contactCursor.getLong(3);
                    // Contact rows always get an empty number; numbers are written only into the
                    // phone table.
                    String number = "";
                    String photoUri = contactCursor.getString(4);
                    insertContactRow(insert, contactId, displayName, lookupKey, photoId, number, photoUri, currentMillis);
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.warn("insertUpdatedContacts e: " + e);
                // Any failure is rethrown after the finally block ends the transaction without
                // marking it successful, so every insert of this batch is rolled back; run then
                // logs the error.
                throw new RuntimeException(e);
            } finally {
                if (insert != null) {
                    insert.close();
                }
                contactCursor.close();
                database.endTransaction();
            }
            return contactCount;
        }
    }

    /**
     * 删除联系人通过参数
     */
    private void removeDeletedContacts(SQLiteDatabase database, String lastUpdateMillis) {
        // Reads provider tombstones for contacts deleted after lastUpdateMillis.
        final String[] deletedContactsProjection = {ContactsContract.DeletedContacts.CONTACT_ID,
                ContactsContract.DeletedContacts.CONTACT_DELETED_TIMESTAMP};

        final Cursor deletedContactsCursor = appContext.getContentResolver().query(
                ContactsContract.DeletedContacts.CONTENT_URI, deletedContactsProjection,
                ContactsContract.DeletedContacts.CONTACT_DELETED_TIMESTAMP + " > ?",
                new String[]{lastUpdateMillis},
                null);
        // A null cursor skips the deletion step, and the update continues.
        if (deletedContactsCursor == null) {
            Logger.warn("removeDeletedContacts query received null for cursor");
        } else {
            database.beginTransaction();
            try {
                while (deletedContactsCursor.moveToNext()) {
                    Long contactId = deletedContactsCursor.getLong(0);
                    // Deletes from both tables for each tombstone, inside one transaction.
                    database.delete("contact", "contact_id=" + contactId, null);
                    database.delete("phone", "contact_id=" + contactId, null);
                }
                database.setTransactionSuccessful();
            } finally {
                deletedContactsCursor.close();
                database.endTransaction();
            }
        }
    }

    /**
     * 插入更新联系人手机
     */
    private int insertUpdatedPhones(SQLiteDatabase database, String startTimeStr, Long currentMillis) {
        // Column order fixes the getLong/getString indices below. Note that NUMBER is at index 4
        // and PHOTO_URI at index 5 here.
        String[] phonesProjection = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
        };

        final Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon().appendQueryParameter(
                ContactsContract.DIRECTORY_PARAM_KEY,
                String.valueOf(ContactsContract.Directory.DEFAULT)).build();

        final Cursor phoneCursor = this.appContext.getContentResolver()
                .query(phoneUri, phonesProjection, "contact_last_updated_timestamp > ? AND length(lookup) < 1000",
                        new String[]{startTimeStr}, null);

        if (phoneCursor == null) {
            Logger.warn("insertUpdatedPhones query received null for cursor");
            return 0;
        } else {
            // As with contacts, the queried row count is returned, not the number of rows
            // actually written.
            final int phoneCount = phoneCursor.getCount();
            database.beginTransaction();
            SQLiteStatement insert = null;
            try {
                // Uses the same column layout as the contact insert, so insertContactRow can bind
                // either statement.
                insert = database.compileStatement("INSERT INTO phone (contact_id, display_name, lookup_key, photo_id, photo_uri, number, qp, jp, qp_num, jp_num, initial, last_update_time)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)");

                phoneCursor.moveToPosition(-1);
                while (phoneCursor.moveToNext()) {
                    final long contactId = phoneCursor.getLong(0);
                    final String displayName = phoneCursor.getString(1);
                    final String lookupKey = phoneCursor.getString(2);
                    final long photoId = phoneCursor.getLong(3);
                    final String number = phoneCursor.getString(4);
                    final String photoUri = phoneCursor.getString(5);
                    // Arguments are passed in insertContactRow's order, where number comes before
                    // photoUri.
                    insertContactRow(insert, contactId, displayName, lookupKey, photoId, number, photoUri, currentMillis);
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.warn("insertUpdatedPhones e: " + e);
                throw new RuntimeException(e);
            } finally {
                if (insert != null) {
                    insert.close();
                }
                phoneCursor.close();
                database.endTransaction();
            }
            return phoneCount;
        }
    }

    /**
     * 插入一行联系人数据，并计算全拼、简拼及其数字键和首字母
     */
    private void insertContactRow(SQLiteStatement statement, long contactId, String displayName,
                                  String lookupKey, long photoId, String number, String photoUri, Long currentMillis) {
        // Strips whitespace, then ASCII punctuation. For example, "+86 (10) 1234-5678" becomes
        // "+86(10)1234-5678" and then "861012345678".
        if (number != null) {
            number = number.replaceAll("\\s*", ""); // 去掉空白字符，包含空格，换行，回车，table
            number = number.replaceAll("\\p{Punct}", ""); // 去掉所有标点
        }
        // Clears the previous row's values, because the same compiled statement is reused for
        // every row.
        statement.clearBindings();
        statement.bindLong(1, contactId);
        statement.bindString(2, (displayName == null) ? "" : displayName);
        // Unlike the other strings, lookupKey gets no empty-string default; bindString rejects
        // null with IllegalArgumentException, which makes the caller roll back the whole batch.
        statement.bindString(3, lookupKey);
        statement.bindLong(4, photoId);
        statement.bindString(5, (photoUri == null) ? "" : photoUri);
        statement.bindString(6, (number == null) ? "" : number);
        String qp = "";
        String jp = "";
        String qpNum = "";
        String jpNum = "";
        String initial = "";
        // A null or empty display name leaves all five derived columns as empty strings. Otherwise
        // spaces are removed, elements 0 and 1 of the pinyin pair become qp and jp, and both the
        // digit strings and the initial come from them.
        if (!TextUtils.isEmpty(displayName)) {
            final String pinyin = displayName.replace(" ", "");
            String[] qpJpPairs = PinyinUtils.toPinyinPair(pinyin);
            qp = qpJpPairs[0];
            jp = qpJpPairs[1];
            qpNum = PinyinUtils.toT9Digits(qp);
            jpNum = PinyinUtils.toT9Digits(jp);
            initial = PinyinUtils.firstLetter(qp);
        }
        statement.bindString(7,      qp);
        statement.bindString(8,      jp);
        statement.bindString(9,      qpNum);
        statement.bindString(10,     jpNum);
        statement.bindString(11,     initial);
        // Every row of one run gets the same currentMillis; removeOutdatedEntries compares against
        // this stamp.
        statement.bindLong(12, currentMillis);
        statement.executeInsert();
    }

    /**
     * 移除联系人通过时间参数，此处时间参数与最后更新有关系.
     */
    private void removeOutdatedEntries(SQLiteDatabase database, final String lastUpdateMillis) {
        // lastUpdateMillis comes from String.valueOf(long), so the joined clause is a plain
        // numeric comparison.
        database.delete("contact",
                "last_update_time > " + lastUpdateMillis, null);
        database.delete("phone",
                "last_update_time > " + lastUpdateMillis, null);
    }

    /**
     * 移除联系人通过时间参数，更新手机通讯录记录
     * @param database 数据库
     * @param lastUpdateMillis 最后更新时间戳
     */
    private void removeUpdatedContacts(SQLiteDatabase database, // 数据库
                                       final String lastUpdateMillis) { // 最后更新时间戳
        final String[] contactsProjection = new String[]{ContactsContract.Contacts._ID};
        // Unlike the insert queries, this one has neither the directory parameter nor the
        // lookup-length filter.
        final Cursor contactCursor = appContext.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                contactsProjection,
                ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " > ?",
                new String[]{lastUpdateMillis},
                null);

        if (contactCursor == null) {
            Logger.warn("removeUpdatedContacts query received null for cursor");
            return;
        }
        database.beginTransaction();
        // A failure rolls back the deletions done so far and is rethrown to run.
        try {
            contactCursor.moveToPosition(-1);
            while (contactCursor.moveToNext()) {
                final Long contactId = contactCursor.getLong(0);
                database.delete("contact", "contact_id=" + contactId, null);
                database.delete("phone", "contact_id=" + contactId, null);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.warn("removeUpdatedContacts e: " + e);
            throw new RuntimeException(e);
        } finally {
            contactCursor.close();
            database.endTransaction();
        }
    }

    @Override
    public void run() {
        // Checked before the flag, so a task without permission never marks an update as running.
        if (!PermissionRequester.hasContactsPermission(this.appContext)) {
            Logger.warn("Contact update can not start, need permission.");
            return;
        }
        if (IS_UPDATING.get()) {
            Logger.verbose("Contact is updating, sInUpdate:" + IS_UPDATING);
            return;
        }
        Logger.info("Contact update start, sInUpdate:" + IS_UPDATING);
        // The previous value is ignored; the earlier get already decided to continue.
        IS_UPDATING.getAndSet(true);
        try {
            performUpdate();
        } catch (Exception e) {
            Logger.error("Update contact database error", e);
        } finally {
            // Cleared in finally, so a failed update does not block later tasks.
            IS_UPDATING.getAndSet(false);
        }
    }
}
