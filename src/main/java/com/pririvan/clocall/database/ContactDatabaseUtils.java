/*
 * Runs table-wide maintenance on the app database through the CoreDatabaseHelper that
 * getDatabaseHelper returns, the same source both DAOs open their handles from.
 * clearCompanyContacts empties cp_contacts. clearContactTables empties contact and phone and then
 * signals observers. createTables runs the helper's table creation. Both clear methods log errors
 * and swallow them.
 */
package com.pririvan.clocall.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pririvan.clocall.App;
import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.database.DbContract.TableNames;
import com.pririvan.clocall.util.Logger;

public class ContactDatabaseUtils {

    public static void clearCompanyContacts() {
        SQLiteDatabase database = null;
        try {
            database = getDatabaseHelper(App.Companion.getAppContext()).getWritableDatabase();
            // "_id>0" matches every row, since autoincrement ids start at 1; the delete count is
            // only logged.
            Logger.debug("Clear table Contact result:" + database.delete(TableNames.CP_CONTACTS, "_id>0", null));
        } catch (Exception e) {
            Logger.error("Clear tables error", e);
        } finally {
            // Closes the handle opened above, even when the delete failed.
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
    }


    /**
     * 清空联系人和号码表，重置最近更新联系人的时间并通知变更
     */
    public static void clearContactTables(Context context) {
        try {
            SQLiteDatabase database = getDatabaseHelper(context).getWritableDatabase();
            Logger.debug("Clear table Contact result:" + database.delete(TableNames.CONTACT, "_id>0", null));
            Logger.debug("Clear table Phone result:" + database.delete(TableNames.PHONE, "_id>0", null));
            // Resetting to 0 marks the contacts as never updated, now that both tables are empty.
            AppConfig.getInstance().setLastContactUpdateMillis(0L);
            // Observers of CONTACT_UPDATED_URI are told to reload; false asks for no network sync.
            context.getContentResolver().notifyChange(DbContract.CONTACT_UPDATED_URI, null, false);
        } catch (Exception e) {
            Logger.error("Clear tables error", e);
        }
    }


    public static CoreDatabaseHelper getDatabaseHelper(Context context) {
        return CoreDatabaseHelper.getInstance(context);
    }


    public static void createTables(Context context) {
        CoreDatabaseHelper databaseHelper = getDatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        databaseHelper.createTables(database);
    }
}
