/*
 * Replaces the system contacts provider: register installs it under the contacts authority, and
 * its in-memory SQLite tables are filled by putContact and deleteContact and read through query.
 * query maps the contacts API's path segments onto those tables, and writes through the content
 * resolver are refused. mirror runs the app's contact update and waits on the main looper until
 * the update posts its contact-updated notice.
 */
package com.pririvan.clocall.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import com.pririvan.clocall.TestSupport;
import com.pririvan.clocall.database.DbContract;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system contacts for tests: contacts, their phones and deleted contacts in an in-memory
 * database, answering the queries the contact mirror, PhoneLoader and ContactDao make.
 */
public class FakeContactsProvider extends ContentProvider {
    /**
     * Created in onCreate, which setupContentProvider runs, so register has to come before
     * putContact or deleteContact.
     */
    private SQLiteDatabase db;

    public static FakeContactsProvider register() {
        return Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives a database held in memory only, so each registered provider starts
        // empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER, display_name TEXT, lookup TEXT, photo_id INTEGER, photo_uri TEXT, contact_last_updated_timestamp INTEGER)");
        // data1 is the contacts API's column for a phone's number; phone rows also repeat the
        // contact's name, lookup key and timestamp.
        db.execSQL("CREATE TABLE phones (contact_id INTEGER, display_name TEXT, lookup TEXT, photo_id INTEGER, data1 TEXT, photo_uri TEXT, contact_last_updated_timestamp INTEGER)");
        db.execSQL("CREATE TABLE deleted_contacts (contact_id INTEGER, contact_deleted_timestamp INTEGER)");
        return true;
    }

    /**
     * Adds or replaces a contact with one phone number.
     */
    public void putContact(long id, String name, String number, long updatedMillis) {
        // Removing the old rows first makes a second put with the same id a replacement, not a
        // duplicate.
        db.delete("contacts", "_id=?", new String[]{String.valueOf(id)});
        db.delete("phones", "contact_id=?", new String[]{String.valueOf(id)});
        ContentValues contact = new ContentValues();
        contact.put("_id", id);
        contact.put("display_name", name);
        contact.put("lookup", "lookup-" + id);
        contact.put("photo_id", 0);
        contact.put("contact_last_updated_timestamp", updatedMillis);
        db.insert("contacts", null, contact);
        // Copies the contact's values, then swaps _id for contact_id and adds the number.
        ContentValues phone = new ContentValues(contact);
        phone.remove("_id");
        phone.put("contact_id", id);
        phone.put("data1", number);
        db.insert("phones", null, phone);
    }

    public void deleteContact(long id, long deletedMillis) {
        db.delete("contacts", "_id=?", new String[]{String.valueOf(id)});
        db.delete("phones", "contact_id=?", new String[]{String.valueOf(id)});
        ContentValues deleted = new ContentValues();
        deleted.put("contact_id", id);
        deleted.put("contact_deleted_timestamp", deletedMillis);
        // Records the deletion with its time in the deleted-contacts table.
        db.insert("deleted_contacts", null, deleted);
    }

    /**
     * Mirrors these contacts into core.db as the app does, and waits for the mirror's notice.
     */
    public static void mirror(Context context) throws InterruptedException {
        // Counts the notices already recorded, so that only a contact-updated notice posted after
        // this call ends the wait.
        int notices = shadowOf(context.getContentResolver()).getNotifiedUris().size();
        ContactUpdateScheduler.updateContacts(context);
        TestSupport.await(() -> shadowOf(context.getContentResolver()).getNotifiedUris().stream()
                .skip(notices).anyMatch(n -> n.uri.equals(DbContract.CONTACT_UPDATED_URI)));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The first path segment picks the table. For example, a phones URI such as data/phones
        // reads the phones table, and contacts or deleted_contacts read the table of the same
        // name.
        String table = uri.getPathSegments().get(0);
        switch (table) {
            case "phone_lookup":
                // A phone lookup URI ends in the number; this returns only the lookup key of
                // phones whose data1 equals it, ignoring the projection and selection passed in.
                return db.query("phones", new String[]{"lookup"}, "data1=?",
                        new String[]{uri.getLastPathSegment()}, null, null, null);
            case "data":
                table = "phones";
                break;
            default:
                break;
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes through the resolver are refused; tests change the data through putContact and
        // deleteContact.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
