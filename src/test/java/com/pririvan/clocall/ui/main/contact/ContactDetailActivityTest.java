/*
 * Opens the personal and the company contact detail screens. It checks the name, the single phone
 * row and the call-history rows, and that tapping the phone starts CallActivity with the right
 * extras. Two tests reach each detail through the arrow of main's only call-log row. The third
 * builds both screens directly and checks that their rows come back after a stop and restart and
 * after a recreate.
 */
package com.pririvan.clocall.ui.main.contact;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvan.clocall.R;
import com.pririvan.clocall.ScreenHost;
import com.pririvan.clocall.TestSupport;
import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.contacts.FakeContactsProvider;
import com.pririvan.clocall.database.CallLogDao;
import com.pririvan.clocall.database.ContactDao;
import com.pririvan.clocall.ui.dial.CallActivity;
import com.pririvan.clocall.ui.main.MainActivity;
import com.pririvan.clocall.util.CallKeys;
import com.pririvan.clocall.view.PhoneItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A contact's and a company contact's detail, each opened from its call-log row.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailActivityTest {
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        host = ScreenHost.start();
        ScreenHost.grantPermissions();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /** Opens main and the detail behind the arrow of the only call-log row. */
    private static <T extends Activity> T detailFromCallLog(Class<T> type) throws Exception {
        ScreenHost.launch();
        MainActivity main = ScreenHost.next(MainActivity.class);
        ListView calls = main.findViewById(R.id.list_call_log);
        TestSupport.await(() -> calls.getAdapter().getCount() == 1);
        calls.getAdapter().getView(0, null, calls).findViewById(R.id.view_arrow_round).performClick();
        return ScreenHost.next(type);
    }

    private static void shows(Activity detail, String name, String number, int calls) throws Exception {
        LinearLayout phones = detail.findViewById(R.id.layout_phone);
        LinearLayout callRows = detail.findViewById(R.id.layout_call_log);
        // The call-log layout holds one child more than the call count, so calls = 1 expects 2
        // children.
        TestSupport.await(() -> phones.getChildCount() == 1 && callRows.getChildCount() == 1 + calls);
        assertEquals(name, ((TextView) detail.findViewById(R.id.name_tv)).getText().toString());
        assertEquals(number, ((PhoneItemView) phones.getChildAt(0)).getPhoneNumber());
        assertEquals(View.VISIBLE, callRows.getVisibility());
    }

    /**
     * Taps the first phone row and returns the CallActivity intent it started.
     */
    private static Intent tapPhone(Activity detail) {
        ((LinearLayout) detail.findViewById(R.id.layout_phone)).getChildAt(0).performClick();
        Intent call = shadowOf(ScreenHost.app()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        return call;
    }

    @Test
    public void aContactsDetailShowsItsNumbersAndCallsAndCallsTheNumberTapped() throws Exception {
        host.sipUser("alice", "pa");
        FakeContactsProvider.register().putContact(1, "Anna", "13900001000", 1000);
        CallLogDao.getInstance(ScreenHost.app()).insertCallLog("Anna", "13900001000", 1, 42, "N");

        ContactDetailActivity detail = detailFromCallLog(ContactDetailActivity.class);
        shows(detail, "Anna", "13900001000", 1);
        assertEquals("13900001000", tapPhone(detail).getStringExtra(CallKeys.KEY_CALL_NUMBER));
    }

    @Test
    public void aCompanyContactsDetailShowsTheDirectoryNameAndCompanyCalls() throws Exception {
        host.company.addUser("100", "zhang", "p1", "Zhang", "8001", "Sales", true);
        // Stores the company login token so the app can fetch zhang's directory entry.
        AppConfig.getInstance().setAuthorization(ScreenHost.companyLogin("100", "zhang", "p1").getToken());
        CallLogDao.getInstance(ScreenHost.app()).insertCallLog("Zhang", "8001", 4, 0, "Y");

        CompanyContactDetailActivity detail = detailFromCallLog(CompanyContactDetailActivity.class);
        TestSupport.await(() -> ContactDao.getInstance(ScreenHost.app()).getCompanyDisplayName("8001") != null);
        // The first screen may have opened before the directory held 8001. Opening the same intent
        // again lets the new screen read the name Zhang.
        detail = (CompanyContactDetailActivity) ScreenHost.open(detail.getIntent());
        shows(detail, "Zhang", "8001", 1);
        Intent call = tapPhone(detail);
        assertEquals("8001", call.getStringExtra(CallKeys.KEY_CALL_NUMBER));
        assertEquals("Zhang", call.getStringExtra(CallKeys.KEY_CALL_NAME));
    }

    /** The loader hands the cursor it read before to the screen that comes back or is made again. */
    @Test
    public void theDetailsListTheirRowsAgainWhenTheUserComesBackOrTheScreenTurns() throws Exception {
        host.sipUser("alice", "pa");
        FakeContactsProvider.register().putContact(1, "Anna", "13900001000", 1000);
        CallLogDao.getInstance(ScreenHost.app()).insertCallLog("Anna", "13900001000", 1, 42, "N");
        // No company login is made here, so the company detail shows the number 8001 where a name
        // would be.
        CallLogDao.getInstance(ScreenHost.app()).insertCallLog("Zhang", "8001", 4, 0, "Y");

        ActivityController<CompanyContactDetailActivity> company = Robolectric.buildActivity(CompanyContactDetailActivity.class,
                new Intent(ScreenHost.app(), CompanyContactDetailActivity.class).putExtra(CallKeys.KEY_CALL_NUMBER, "8001")).setup();
        shows(company.get(), "8001", "8001", 1);
        // Stops and restarts the same instance, after which the rows must be listed again.
        company.pause().stop().restart().start().resume();
        shows(company.get(), "8001", "8001", 1);

        // The start is recorded, not run, and its intent builds the personal detail below.
        ContactDetailActivity.Companion.startByNumber(company.get(), "13900001000");
        ActivityController<ContactDetailActivity> personal = Robolectric.buildActivity(ContactDetailActivity.class,
                shadowOf(ScreenHost.app()).getNextStartedActivity()).setup();
        shows(personal.get(), "Anna", "13900001000", 1);
        // recreate rebuilds the screen as a configuration change does.
        personal.recreate();
        shows(personal.get(), "Anna", "13900001000", 1);
    }
}
