/*
 * Checks the call-log store through its two public paths. Rows are written by
 * CallLogDao.insertCallLog and read back through CallLogLoader. Singletons are reset before each
 * test, so a signed-in user or database from one test does not carry into the next.
 */
package com.pririvan.clocall.database;

import android.app.Application;
import android.database.Cursor;

import com.pririvan.clocall.TestSupport;
import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.vo.UserInfoVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CallLogDaoTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Every insert uses a duration of 10. The 2 ms pause after each one means consecutive rows are
     * not written within the same millisecond, and the latest-first order asserted below depends
     * on their write order.
     */
    private void call(String name, String number, int type, String companyUser) throws InterruptedException {
        CallLogDao.getInstance(app).insertCallLog(name, number, type, 10, companyUser);
        Thread.sleep(2);
    }

    @Test
    public void callLogGroupsByNumberNameAndAccountWithTheLatestFirst() throws Exception {
        // A signed-in user must be set before the loader returns a cursor; the second test shows a
        // null result without one.
        AppConfig.getInstance().setUserInfo(new UserInfoVO());
        call("Mum", "10086", 1, "N");
        call(null, "10010", 2, "N");
        call("Mum", "10086", 4, "N");
        call("Mum", "10086", 5, "Y");

        StringBuilder rows = new StringBuilder();
        try (Cursor c = new CallLogLoader(app).loadInBackground()) {
            while (c.moveToNext()) {
                rows.append(c.getString(c.getColumnIndex("display_name"))).append(' ')
                        .append(c.getInt(c.getColumnIndex("type"))).append(' ')
                        .append(c.getString(c.getColumnIndex("company_user"))).append(';');
            }
        }
        // Four inserts become three rows. The two "Mum"/10086/"N" calls group into one row that
        // carries the later type 4. The "Y" call stays separate because its account flag differs,
        // and it comes first because it is newest. The nameless 10010 call shows its number as the
        // display name.
        assertEquals("Mum 5 Y;Mum 4 N;10010 2 N;", rows.toString());
    }

    @Test
    public void withoutASignedInUserNoCallIsLogged() throws Exception {
        // This call is made with no user set. After signing in, the loader returns an empty cursor
        // rather than one row, which shows the call was never stored.
        call("Mum", "10086", 1, "N");
        assertNull(new CallLogLoader(app).loadInBackground());

        AppConfig.getInstance().setUserInfo(new UserInfoVO());
        try (Cursor c = new CallLogLoader(app).loadInBackground()) {
            assertEquals(0, c.getCount());
        }
    }
}
