/*
 * Singleton access to the cp_contacts table that opens the writable database lazily and reopens it
 * once it has been closed. It offers tiered matching for dial input, a department list, a
 * department-to-members map, substring searches on the name, number and pinyin columns, and a full
 * replacement of the table inside one transaction. The search methods return cursors ordered by
 * qp, which the caller must close.
 */
package com.pririvan.clocall.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;

import com.pririvan.clocall.App;
import com.pririvan.clocall.util.Logger;
import com.pririvan.clocall.vo.BsContactEntity;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactDataSource {

    private static ContactDataSource instance;

    /**
     * Sort clause shared by the searches, ordering rows by the qp column in ascending order.
     */
    public static final String ORDER_BY_QP= "qp ASC";

    private SQLiteDatabase database;

    /**
     * A null or closed cached handle is replaced through the helper, which is reached with the
     * application context.
     */
    private SQLiteDatabase getDatabase() throws RuntimeException {
        if (database == null || !database.isOpen()) {
            database = ContactDatabaseUtils.getDatabaseHelper(App.Companion.getAppContext()).getWritableDatabase();
        }
        return database;
    }

	/**
	 * The context argument is not used; synchronized keeps two threads from each creating an
	 * instance.
	 */
	public synchronized static ContactDataSource getInstance(Context context) {
        if (instance == null) {
            instance = new ContactDataSource();
        }
        return instance;
    }

    private ContactDataSource() {
        // Do nothing.
    }

    /**
     * Builds five cursors in rank order and merges them, so the rows come grouped by tier: exact
     * number, exact jp_num, jp_num prefix, jp_num containing the input further in, and then
     * visible numbers containing it where neither jp_num nor qp_num does. For input 72, a jp_num
     * of 72 lands in tier two, 728 in tier three and 572 in tier four.
     */
    public Cursor matchByNumber(String matchNumber) {
    	Cursor[] sourceCursors= new Cursor[5];
    	sourceCursors[0]= queryContacts("number=? and " + 
    			"number is not null", new String[]{ matchNumber }, 
    			null, ORDER_BY_QP);
    	sourceCursors[1]= queryContacts("jp_num=?" + 
    			"and number is not null", new String[]{ matchNumber }, 
    			null, ORDER_BY_QP);
    	sourceCursors[2]= queryContacts("jp_num !=? and " + 
    			"jp_num like ? and " + 
    			"number is not null", 
    			new String[]{ matchNumber, matchNumber + "%" }, null, ORDER_BY_QP);
    	sourceCursors[3]= queryContacts("jp_num not like ? " +
    			"and jp_num like ? and " +  
    			"number is not null", 
    			new String[]{ matchNumber + "%", "%" + matchNumber + "%" }, null, ORDER_BY_QP);
    	sourceCursors[4]= queryContacts("number like ? and " +
    			"jp_num not like ? and " + 
    			"qp_num not like ? and isShowNumber is 'Y' and " + 
    			"number is not null",
    			new String[]{ "%" + matchNumber + "%", "%" + matchNumber + "%", "%" + matchNumber + "%" },
    			null, ORDER_BY_QP);
    	
    	// Closing the merged cursor closes all five sources.
    	Cursor cursor= new MergeCursor(sourceCursors);
        return cursor;
    }

    /**
     * Returns each department once, in qp order, with "#" moved to the end when present.
     */
    public ArrayList<String> getDepartments() {
        ArrayList<String> departmentList = new ArrayList<String>();

        String sql = "select department from cp_contacts"
                + " group by department order by qp ASC";

        String department = "";
        Cursor cursor = getDatabase().rawQuery(sql, null);
        while (cursor.moveToNext()) {
            department = cursor.getString(cursor.getColumnIndex("department"));
            departmentList.add(department);
        }

        if(!cursor.isClosed()){
            cursor.close();
        }

        /*
         *  swap "#" to last position
         */
        if (departmentList.contains("#")) {
            // remove drops only the first "#", and there is only one because the query groups by
            // department.
            departmentList.remove("#");
            departmentList.add("#");
        }

        return departmentList;
    }

    /**
     * Runs one grouped query for the distinct departments and then one query per department for
     * its members. Each member list is stored under its department name. HashMap keeps no order,
     * so callers take the group order from getDepartments.
     */
    public HashMap<String, ArrayList<BsContactEntity>> getContactsByDepartment() {
        HashMap<String, ArrayList<BsContactEntity>> outMap = new HashMap<String, ArrayList<BsContactEntity>>();

        BsContactEntity entity= null;
        String department= null, name= null, number= null, isShowNumber= null, jp= null, qp= null;
        ArrayList<BsContactEntity> members= null;
        Cursor cursor = queryContacts(null, null, "department", ORDER_BY_QP);

        while (cursor.moveToNext()) {
            department = cursor.getString(cursor.getColumnIndex("department"));
            members = new ArrayList<BsContactEntity>();

            Cursor memberCursor = queryContacts("department=?",
                    new String[] { department }, null, ORDER_BY_QP);
            while (memberCursor.moveToNext()) {
                name = memberCursor.getString(memberCursor.getColumnIndex("name"));
                number = memberCursor.getString(memberCursor.getColumnIndex("number"));
                isShowNumber = memberCursor.getString(memberCursor.getColumnIndex("isShowNumber"));
                jp = memberCursor.getString(memberCursor.getColumnIndex("jp"));
                qp = memberCursor.getString(memberCursor.getColumnIndex("qp"));

                entity= new BsContactEntity();
                entity.setName(name);
                entity.setNumber(number);
                entity.setDepartment(department);
                entity.setIsClientShowNumber(isShowNumber);
                entity.setQp(qp);
                entity.setJp(jp);

                members.add(entity);
            }

            outMap.put(department, members);

            if(!memberCursor.isClosed()){
                memberCursor.close();
            }
        }

        if(!cursor.isClosed()){
            cursor.close();
        }

        return outMap;
    }

    /**
     * Thin wrapper over SQLiteDatabase.query on cp_contacts with all columns; the selectionArgs
     * bind in order to the ? placeholders.
     */
    public Cursor queryContacts(String selection, String[] selectionArgs, String groupBy, String orderBy) {
        return getDatabase().query("cp_contacts", null,
                selection, selectionArgs,
                groupBy, null, orderBy);
    }

    /**
     * Searches the jp column first and returns that cursor only if it has rows; otherwise it
     * closes it and returns the qp search, which may also be empty. For example, "zs" matches any
     * jp containing zs.
     */
    public Cursor searchByJianpin(String searchKey) {
        String where = "jp like ?";

        Cursor cursor = queryContacts(where, new String[]{ "%" + searchKey + "%" }, null, ORDER_BY_QP);

        if (cursor != null && cursor.getCount() > 0) {
            return cursor;
        } else if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }

        where = "qp like ?";

        return queryContacts(where, new String[]{ "%" + searchKey + "%" }, null, ORDER_BY_QP);
    }

    /**
     * Only rows whose isShowNumber is 'Y' can match, so hidden numbers never show up in this
     * search.
     */
    public Cursor searchByVisibleNumber(String searchKey) {
        String where = "number like ? and isShowNumber is 'Y'";

        return queryContacts(where, new String[]{ "%" + searchKey + "%" }, null, ORDER_BY_QP);
    }

    public Cursor searchByName(String searchKey) {
        String where = "name like ?";

        return queryContacts(where, new String[]{ "%" + searchKey + "%" }, null, ORDER_BY_QP);
    }

    /**
     * Deletes every row with a positive _id and inserts the given values in one transaction. The
     * result is false if any insert returns -1 or an exception is thrown. An insert that only
     * returns -1 still lets the transaction commit. An exception skips setTransactionSuccessful,
     * so endTransaction rolls the delete back. An empty list empties the table and returns true.
     */
    public synchronized boolean replaceContacts(ArrayList<ContentValues> valuesList) {
       boolean isSuccess = true;

        SQLiteDatabase db= null;
        try {
            db= getDatabase();
            // The delete and the inserts are one transaction.
            db.beginTransaction();

            // delete old data
            db.delete("cp_contacts", "_id>0", null);

            // insert new data

            for (ContentValues contentValues : valuesList) {
                // &= keeps one failed insert from being hidden by later successes.
                isSuccess &= db.insert("cp_contacts", null, contentValues) > 0;
            }
            // Commits the delete and the inserts together.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error("syncContacts error", e);
            isSuccess= false;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }

        return isSuccess;
    }

}
