/*
 * Checks the mirror of system contacts into the app's core database, fed by FakeContactsProvider
 * under the contacts authority. Rows of the phone table are read back as one string, with columns
 * joined by commas and each row ended by a semicolon. A single assertion therefore covers names,
 * normalized numbers, pinyin and its keypad digits.
 */
package com.pririvan.clocall.contacts;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pririvan.clocall.TestSupport;
import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.database.ContactDatabaseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactUpdateSchedulerTest {
    private Application app;
    private FakeContactsProvider contacts;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        contacts = FakeContactsProvider.register();
    }

    private String phoneRows() {
        SQLiteDatabase db = ContactDatabaseUtils.getDatabaseHelper(app).getReadableDatabase();
        StringBuilder rows = new StringBuilder();
        // qp and jp hold the full pinyin and its initials, qp_num and jp_num the same letters as
        // phone keypad digits, and initial the first letter.
        try (Cursor c = db.rawQuery("SELECT display_name, number, qp, jp, qp_num, jp_num, initial FROM phone ORDER BY contact_id", null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    rows.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
                }
            }
        }
        return rows.toString();
    }

    @Test
    public void mirrorsSystemContactsWithPinyinAndT9() throws Exception {
        contacts.putContact(1, "张三", "138 0000 0001", 1000);
        contacts.putContact(2, "李四", "+86-139-0000-0002", 1000);

        FakeContactsProvider.mirror(app);

        // Spaces, plus and minus signs are dropped from numbers. On the keypad, zhangsan is z9 h4
        // a2 n6 g4 s7 a2 n6, giving 94264726, and zs gives 97.
        assertEquals("张三,13800000001,zhangsan,zs,94264726,97,Z;李四,8613900000002,lisi,ls,5474,57,L;", phoneRows());
        try (Cursor c = ContactDatabaseUtils.getDatabaseHelper(app).getReadableDatabase()
                .rawQuery("SELECT display_name, number FROM contact ORDER BY contact_id", null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // The contact row's number column holds an empty string here, while the number is in
            // the phone table.
            assertEquals("", c.getString(1));
        }
        assertTrue(AppConfig.getInstance().getLastContactUpdateMillis() > 0);
    }

    @Test
    public void laterRunReplacesChangedAndDropsDeletedContacts() throws Exception {
        contacts.putContact(1, "张三", "13800000001", 1000);
        contacts.putContact(2, "李四", "13900000002", 1000);
        FakeContactsProvider.mirror(app);

        // A minute past now, so the changes are stamped later than the first run.
        long later = System.currentTimeMillis() + 60_000;
        contacts.putContact(1, "张三丰", "13800000009", later);
        contacts.deleteContact(2, later);
        FakeContactsProvider.mirror(app);

        // 李四 is gone, and 张三's row now carries the new name and number: feng adds 3364 to the
        // digits and f adds 3.
        assertEquals("张三丰,13800000009,zhangsanfeng,zsf,942647263364,973,Z;", phoneRows());
    }

    @Test
    public void withoutContactsPermissionNothingIsMirrored() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        contacts.putContact(1, "张三", "13800000001", 1000);

        // Runs the task directly on this thread instead of through the scheduler; without the
        // permission it stores nothing and leaves the last update time at 0.
        new ContactUpdateTask(app).run();

        assertEquals("", phoneRows());
        assertEquals(0, AppConfig.getInstance().getLastContactUpdateMillis());
    }
}
