package com.pririvan.clocall.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class PhoneUtils {
    /**
     * What the dial pad can type: digits, '+', '*' and '#'.
     */
    private static final Pattern DIALABLE = Pattern.compile("^[0-9+*#]+$");

    public static boolean isValidNumber(String number) {
        return !TextUtils.isEmpty(number) && DIALABLE.matcher(number).matches();
    }

    /**
     * Opens the system dialer with the number filled in.
     */
    public static void dial(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the system screen for a new contact with the name and number filled in.
     */
    public static void addContact(Context context, String name, String number) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
