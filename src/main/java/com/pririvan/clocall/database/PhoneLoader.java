/*
 * Loads off the main thread two cursors for one contact: the system contacts' phone numbers for a
 * lookup key, and this app's personal call-log rows for a number. With contacts permission the
 * list has two slots in fixed order, holding null where the input is empty. The loader keeps the
 * list so that onReset can close the cursors.
 */
package com.pririvan.clocall.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pririvan.clocall.util.Logger;
import com.pririvan.clocall.util.PermissionRequester;

import java.util.ArrayList;
import java.util.List;

public class PhoneLoader extends BaseListLoader<Cursor> {
    private final String mNumber;
    private final String mLookupKey;

    public PhoneLoader(Context context, String number, String lookupKey)
    {
        super(context);
        mNumber = number;
        mLookupKey = lookupKey;
    }

    @Override
    public List<Cursor> loadInBackground()
    {
        // Without READ_CONTACTS the loader returns null instead of a list.
        if (!PermissionRequester.hasContactsPermission(getContext())) {
            Logger.warn("Need permission: android.permission.READ_CONTACTS");
            return null;
        }
        List<Cursor> tempList = new ArrayList<Cursor>(2);
        // Slot 0: numbers of the system contact with this lookup key.
        if (!TextUtils.isEmpty(mLookupKey)) {
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER };
            String selection = ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + "=?";
            String[] selectionArgs = new String[] {String.valueOf(mLookupKey)};
            Cursor cursor = getContext().getContentResolver().query(uri, projection, selection, selectionArgs, null);
            tempList.add(0, cursor);
        } else {
            tempList.add(0, null);
        }
        if (TextUtils.isEmpty(mNumber)) {
            tempList.add(1, null);
        } else {
            // Slot 1: CallLogDao rows with company_user "N", newest first; this cursor is itself
            // null when AppConfig has no user info.
            tempList.add(1, CallLogDao.getInstance(getContext()).queryPersonalCallLogByNumber(mNumber));
        }
        // Kept so onReset can close these cursors later.
        this.tempList = tempList;
        return tempList;
    }

    /** The cursors are closed here, not by the screen, as they are delivered again on restart. */
    @Override
    protected void onReset() {
        List<Cursor> cursors = tempList;
        super.onReset();
        // Null entries are the empty slots from loadInBackground and are skipped.
        if (cursors != null) {
            for (Cursor cursor : cursors) {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}
