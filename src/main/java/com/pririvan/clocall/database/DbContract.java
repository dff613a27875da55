/*
 * Names the app's tables and columns and builds the SQL that creates them. The nested interfaces
 * hold string constants that the DAOs use in queries and as ContentValues keys. The static methods
 * and fields give CREATE statements that use these same names. Every statement uses "if not
 * exists", so running one against an existing table leaves the table and its rows unchanged.
 */
package com.pririvan.clocall.database;

import android.net.Uri;

public class DbContract {

    /**
     * These values must match the CREATE statements below, since the DAOs name tables only through
     * these constants.
     */
    public interface TableNames {
        String PHONE = "phone";
        String CONTACT = "contact";
        String CP_CONTACTS = "cp_contacts";
        String CALL_LOG = "call_log";
        String MSG = "msg";
        String MSG_THREADS = "msg_threads";
    }

    /**
     * Columns of cp_contacts; the DAOs find rows here by exact number and read name and
     * isShowNumber.
     */
    public interface CpContactsColumns {
        String ID = "_id";
        String NAME = "name";
        String NUMBER = "number";
        String DEPARTMENT = "department";
        String JP = "jp";//简拼
        /**
         * Stored as text; the DAOs return it as read and treat a missing row as "Y".
         */
        String IS_SHOW_NUMBER = "isShowNumber";
        String QP = "qp";//全拼
        String JP_NUM = "jp_num";//简拼数字
        String QP_NUM = "qp_num";//全拼数字
        String ALPHA = "alpha";
    }

    /**
     * Columns of call_log, which CallLogDao.insertCallLog fills.
     */
    public interface CallLogColumns {
        String ID = "_id";
        String NUMBER = "number";
        /**
         * Holds the time the row was inserted, in epoch milliseconds.
         */
        String DATA = "data";
        String TYPE = "type";
        String DURATION = "duration";
        String DISPLAY_NAME = "display_name";
        /**
         * CallLogDao's queries compare it with the strings "N" and "Y".
         */
        String COMPANY_USER = "company_user";
    }

    /**
     * Shared by the phone and contact tables, which have identical schemas.
     */
    public interface ContactColumns {
        String ID = "_id";
        String CONTACT_ID = "contact_id";
        String DISPLAY_NAME = "display_name";
        String LOOKUP_KEY = "lookup_key";
        String PHOTO_ID = "photo_id";
        String PHOTO_URI = "photo_uri";
        String NUMBER = "number";
        String JP = "jp";//简拼
        String QP = "qp";//全拼
        String QP_NUM = "qp_num";//全拼数字
        /**
         * searchAllMatches matches typed digits against jp_num, and filters its last tier on
         * qp_num.
         */
        String JP_NUM = "jp_num";//简拼数字
        String INITIAL = "initial"; //首字母
        String LAST_UPDATE_TIME = "last_update_time"; //更新时间
    }

    public interface MsgThreadsColumns {
        String ID = "_id";
        String ADDRESS = "address";
        String SNIPPET = "snippet";
        String DATE = "date";
        String READ = "read";
    }

    public interface MsgColumns {
        String ID = "_id";
        String THREAD_ID = "thread_id";
        String MSG_TYPE = "msg_type";
        String ADDRESS = "address";
        String BODY = "body";
        String DATE = "date";
        String STATUS = "status";
        String ORIGIN_ID = "origin_id";
        String DEVICE_ID = "deviceId";
    }


    /**
     * Notified by clearContactTables after the contact tables are emptied.
     */
    public static Uri CONTACT_UPDATED_URI = Uri.parse("content://com.pririvan.clocall/contact_updated");


    static String cpContactsTableSql() {
        return "CREATE TABLE if not exists " + TableNames.CP_CONTACTS + "("
                + CpContactsColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + CpContactsColumns.NAME + " TEXT, "
                + CpContactsColumns.NUMBER + " TEXT, "
                + CpContactsColumns.DEPARTMENT + " TEXT, "
                + CpContactsColumns.IS_SHOW_NUMBER + " TEXT, "
                + CpContactsColumns.JP + " TEXT,"
                + CpContactsColumns.QP + " TEXT,"
                + CpContactsColumns.QP_NUM + " TEXT,"
                + CpContactsColumns.JP_NUM + " TEXT,"
                + CpContactsColumns.ALPHA + " TEXT"
                + ")";

    }

    /**
     * data and duration are declared LONG. SQLite gives that NUMERIC affinity, since the type name
     * contains none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB, so integer values are
     * stored as integers.
     */
    static String callLogTableSql() {
        return "CREATE TABLE if not exists " + TableNames.CALL_LOG + "("
                + CallLogColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + CallLogColumns.NUMBER + " TEXT, "
                + CallLogColumns.DATA + " LONG, "
                + CallLogColumns.TYPE + " INTEGER, "
                + CallLogColumns.DISPLAY_NAME + " TEXT, "
                + CallLogColumns.DURATION + " LONG, "
                + CallLogColumns.COMPANY_USER + " TEXT"
                + ") ";
    }

    static String msgTableSql() {
        return "CREATE TABLE if not exists " + TableNames.MSG + "("
                + MsgColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + MsgColumns.THREAD_ID + " INTEGER, "
                + MsgColumns.MSG_TYPE + " INTEGER, "
                + MsgColumns.ADDRESS + " TEXT, "
                + MsgColumns.DATE + " LONG DEFAULT 0, "
                + MsgColumns.BODY + " TEXT, "
                + MsgColumns.STATUS + " INTEGER, "
                + MsgColumns.ORIGIN_ID + " TEXT, "
                + MsgColumns.DEVICE_ID + " TEXT"
                + ") ";
    }

    static String msgThreadsTableSql() {
        return "CREATE TABLE if not exists " + TableNames.MSG_THREADS + "("
                + MsgThreadsColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + MsgThreadsColumns.ADDRESS + " TEXT, "
                + MsgThreadsColumns.SNIPPET + " TEXT, "
                + MsgThreadsColumns.DATE + " LONG DEFAULT 0, "
                + MsgThreadsColumns.READ + " INTEGER DEFAULT 1"
                + ") ";
    }


    /**
     * Same columns as the contact table; ContactDao's searches and name lookups read this table.
     */
    static String CREATE_PHONE_TABLE = "CREATE TABLE if not exists " + TableNames.PHONE + "("
            + ContactColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + ContactColumns.CONTACT_ID + " INTEGER, "
            + ContactColumns.DISPLAY_NAME + " TEXT, "
            + ContactColumns.LOOKUP_KEY + " TEXT, "
            + ContactColumns.PHOTO_ID + " INTEGER, "
            + ContactColumns.PHOTO_URI + " TEXT, "
            + ContactColumns.NUMBER + " TEXT, "
            + ContactColumns.JP + " TEXT, "
            + ContactColumns.QP + " TEXT, "
            + ContactColumns.JP_NUM + " TEXT, "
            + ContactColumns.QP_NUM + " TEXT, "
            + ContactColumns.INITIAL + " TEXT, "
            + ContactColumns.LAST_UPDATE_TIME + " LONG"
            + ") ";

    /**
     * Identical schema to phone; queryAllContacts reads it with the same projection.
     */
    static String CREATE_CONTACT_TABLE = "CREATE TABLE if not exists " + TableNames.CONTACT + "("
            + ContactColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + ContactColumns.CONTACT_ID + " INTEGER, "
            + ContactColumns.DISPLAY_NAME + " TEXT, "
            + ContactColumns.LOOKUP_KEY + " TEXT, "
            + ContactColumns.PHOTO_ID + " INTEGER, "
            + ContactColumns.PHOTO_URI + " TEXT, "
            + ContactColumns.NUMBER + " TEXT, "
            + ContactColumns.JP + " TEXT, "
            + ContactColumns.QP + " TEXT, "
            + ContactColumns.JP_NUM + " TEXT, "
            + ContactColumns.QP_NUM + " TEXT, "
            + ContactColumns.INITIAL + " TEXT, "
            + ContactColumns.LAST_UPDATE_TIME + " LONG"
            + ") ";

}
