/*
 * Seeds two call-log rows before main starts: a personal number marked "N" and extension 8001
 * marked "Y". The test checks that the list shows both and that tapping the personal row starts an
 * outgoing, non-company CallActivity. Each row's arrow must open the detail screen for its kind,
 * ContactDetailActivity or CompanyContactDetailActivity.
 */
package com.pririvan.clocall.ui.main.callLog;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvan.clocall.R;
import com.pririvan.clocall.ScreenHost;
import com.pririvan.clocall.TestSupport;
import com.pririvan.clocall.database.CallLogDao;
import com.pririvan.clocall.ui.dial.CallActivity;
import com.pririvan.clocall.ui.main.MainActivity;
import com.pririvan.clocall.ui.main.contact.CompanyContactDetailActivity;
import com.pririvan.clocall.ui.main.contact.ContactDetailActivity;
import com.pririvan.clocall.util.CallKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallLogFragmentTest {
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        host = ScreenHost.start();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /** The row of the call log that shows the number. */
    private static View row(ListView list, String number) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (number.equals(((TextView) row.findViewById(R.id.text_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + number);
    }

    /**
     * Takes the next recorded started intent, which removes it from the queue, and checks its
     * target class.
     */
    private static Intent started(Class<?> type) {
        Intent intent = shadowOf(ScreenHost.app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void theCallLogListsCallsAndItsRowsOpenTheCallScreenAndTheDetail() throws Exception {
        host.sipUser("alice", "pa");
        CallLogDao calls = CallLogDao.getInstance(ScreenHost.app());
        calls.insertCallLog("13800000001", "13800000001", 2, 30, "N");
        // The row marked "Y" is the one later expected to show the company icon.
        calls.insertCallLog("8001", "8001", 4, 0, "Y");
        ScreenHost.grantPermissions();
        ScreenHost.launch();
        MainActivity main = ScreenHost.next(MainActivity.class);
        ListView list = main.findViewById(R.id.list_call_log);
        TestSupport.await(() -> list.getAdapter().getCount() == 2);
        // The empty hint is hidden once rows exist.
        assertEquals(View.GONE, main.findViewById(R.id.text_empty).getVisibility());

        View personal = row(list, "13800000001");
        personal.performClick();
        Intent call = started(CallActivity.class);
        assertEquals("13800000001", call.getStringExtra(CallKeys.KEY_CALL_NUMBER));
        assertTrue(call.getBooleanExtra(CallKeys.KEY_IS_OUT_CALL, false));
        // The default passed is true, so false can come only from the extra.
        assertFalse(call.getBooleanExtra(CallKeys.KEY_IS_COMPANY_USER, true));

        personal.findViewById(R.id.view_arrow_round).performClick();
        // The personal detail receives the number under "number", while the company detail uses
        // KEY_CALL_NUMBER.
        assertEquals("13800000001", started(ContactDetailActivity.class).getStringExtra("number"));
        View company = row(list, "8001");
        assertEquals(View.VISIBLE, company.findViewById(R.id.company_icon_iv).getVisibility());
        company.findViewById(R.id.view_arrow_round).performClick();
        assertEquals("8001", started(CompanyContactDetailActivity.class).getStringExtra(CallKeys.KEY_CALL_NUMBER));
    }
}
