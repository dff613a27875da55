/*
 * Exercises the contact loaders against a fake contacts provider seeded with three contacts.
 * ContactLoader is checked for the full list, its alphabet index and searches; DialpadLoader for
 * keypad input; and PhoneLoader for a contact's detail, which pairs system numbers with the app's
 * own call log. setUp grants READ_CONTACTS, registers and fills the fake provider, then mirrors it
 * into the app so the loaders query it. The last test revokes the permission to check the loader's
 * refusal.
 */
package com.pririvan.clocall.database;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;

import com.pririvan.clocall.TestSupport;
import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.contacts.FakeContactsProvider;
import com.pririvan.clocall.vo.UserInfoVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactLoadersTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        FakeContactsProvider contacts = FakeContactsProvider.register();
        contacts.putContact(1, "张三", "13800000001", 1000);
        contacts.putContact(2, "李四", "13900000002", 1000);
        contacts.putContact(3, "Anna", "15500000003", 1000);
        FakeContactsProvider.mirror(app);
    }

    /**
     * Reads one column of every row into a list and closes the cursor. Moving to -1 first makes
     * the read start at the first row even if the cursor was already positioned.
     */
    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        try (Cursor c = cursor) {
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                values.add(c.getString(c.getColumnIndexOrThrow(name)));
            }
        }
        return values;
    }

    private List<String> search(String filter) {
        return column(new ContactLoader(app, filter).loadInBackground(), "display_name");
    }

    @Test
    public void listsAllContactsWithAlphaIndexAndSearchesEachWay() {
        ContactLoader all = new ContactLoader(app, "");
        // Rows follow the index letters: Anna under A, 李四 under L, 张三 under Z. The index maps each
        // initial letter to the position of its first row, here 0, 1 and 2.
        assertEquals(List.of("Anna", "李四", "张三"), column(all.loadInBackground(), "display_name"));
        HashMap<String, Integer> index = all.getAlphaIndex();
        assertEquals(Integer.valueOf(0), index.get("A"));
        assertEquals(Integer.valueOf(1), index.get("L"));
        assertEquals(Integer.valueOf(2), index.get("Z"));

        // A search matches pinyin initials ("zs"), full pinyin ("lisi"), part of a number ("139"
        // appears only in 13900000002) or a name prefix ("An").
        assertEquals(List.of("张三"), search("zs"));
        assertEquals(List.of("李四"), search("lisi"));
        assertEquals(List.of("李四"), search("139"));
        assertEquals(List.of("Anna"), search("An"));
    }

    @Test
    public void dialpadMatchesT9InitialsOrNumbersFollowedByActionRows() {
        // On the keypad, "97" matches 张三's initials, 9 for Z and 7 for S. "0002" occurs only
        // inside 李四's 13900000002; the other numbers have "0001" and "0003". Each match is
        // followed by two fixed action rows, and empty input yields null rather than an empty
        // cursor.
        assertEquals(List.of("张三", "Dial in the phone app", "Create new contact"),
                column(new DialpadLoader(app, "97").loadInBackground(), "display_name"));
        assertEquals(List.of("李四", "Dial in the phone app", "Create new contact"),
                column(new DialpadLoader(app, "0002").loadInBackground(), "display_name"));
        assertNull(new DialpadLoader(app, "").loadInBackground());
    }

    @Test
    public void contactDetailHasTheSystemNumbersAndThePersonalCallLog() {
        AppConfig.getInstance().setUserInfo(new UserInfoVO());
        // Two calls are logged to the same number, one with company flag "N" and duration 30, one
        // with "Y" and duration 40.
        CallLogDao.getInstance(app).insertCallLog("张三", "13800000001", 1, 30, "N");
        CallLogDao.getInstance(app).insertCallLog("张三", "13800000001", 2, 40, "Y");

        // The result is a list of cursors: index 0 holds the system phone rows, whose number
        // column is data1, and index 1 holds the app's call-log rows.
        List<Cursor> rows = new PhoneLoader(app, "13800000001", "lookup-1").loadInBackground();

        assertEquals(List.of("13800000001"), column(rows.get(0), "data1"));
        // Only the duration-30 call appears; the call logged with "Y" is left out of this
        // contact's log.
        assertEquals(List.of("30"), column(rows.get(1), "duration"));
    }

    @Test
    public void contactDetailNeedsTheContactsPermission() {
        // Without READ_CONTACTS the loader returns null instead of a cursor.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        assertNull(new PhoneLoader(app, "13800000001", "lookup-1").loadInBackground());
    }
}
