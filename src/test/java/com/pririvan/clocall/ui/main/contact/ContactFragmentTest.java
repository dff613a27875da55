/*
 * Drives the contacts tab of the main screen on Robolectric through a ScreenHost that is started
 * before and stopped after each test. Each test sets up a user (a SIP user with fake phone
 * contacts, or a company user with a directory), opens the tab through contactsTab, and then works
 * the views with clicks, synthetic touches and text input. It waits on adapter counts with
 * TestSupport.await, because the lists fill asynchronously. The first test covers the letter bar
 * and the search view over phone contacts. The second covers the company directory, its
 * pull-to-refresh and placing a call from it.
 */
package com.pririvan.clocall.ui.main.contact;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.pririvan.clocall.R;
import com.pririvan.clocall.ScreenHost;
import com.pririvan.clocall.TestSupport;
import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.contacts.FakeContactsProvider;
import com.pririvan.clocall.ui.dial.CallActivity;
import com.pririvan.clocall.ui.main.MainActivity;
import com.pririvan.clocall.util.CallKeys;
import com.pririvan.clocall.view.AlphaView;
import com.pririvan.clocall.view.ViewPagerSwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts tab: the phone's contacts with the letter bar and search, and for a company user
 * the company directory.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactFragmentTest {
    /**
     * Twenty-six contacts: twenty-five Latin names with one initial each from A to Y, in order,
     * and a final Chinese name that can only be found by its initials.
     */
    private static final String[] NAMES = {"Anna", "Bob", "Carl", "Dora", "Emma", "Finn", "Gina", "Hugo",
            "Ivy", "Jack", "Kate", "Luke", "Mia", "Nick", "Olga", "Paul", "Quinn", "Rosa", "Sam", "Tina",
            "Uma", "Vera", "Walt", "Xena", "Yuri", "张三"};
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        host = ScreenHost.start();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Grants permissions and launches the app before taking the MainActivity, so the screen starts
     * with access to contacts; the click on the first child of the tab strip's first child selects
     * the contacts tab.
     */
    private static MainActivity contactsTab() throws Exception {
        ScreenHost.grantPermissions();
        ScreenHost.launch();
        MainActivity main = ScreenHost.next(MainActivity.class);
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(0)).getChildAt(0).performClick();
        return main;
    }

    /**
     * Sends one synthetic touch at view-local coordinates, with down time and event time both set
     * to the current uptime and no meta state.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void theLetterBarJumpsToItsLetterAndSearchFindsByInitialsUntilClosed() throws Exception {
        host.sipUser("alice", "pa");
        FakeContactsProvider contacts = FakeContactsProvider.register();
        // Contact ids start at 1 and each number is built from the index: NAMES[0] gets
        // "13900001000" and NAMES[25] gets "13900001025".
        for (int i = 0; i < NAMES.length; i++) {
            contacts.putContact(i + 1, NAMES[i], "1390000" + (1000 + i), 1000);
        }
        MainActivity main = contactsTab();
        ListView list = main.findViewById(R.id.list_contacts);
        TestSupport.await(() -> list.getAdapter().getCount() == NAMES.length);

        AlphaView letters = main.findViewById(R.id.alphaView);
        // Treats the letter bar as 27 equal slots and touches the middle of the slot with index
        // 13; after the down and up, the list should scroll so that position 12 ("Mia") is the
        // first one visible.
        float m = letters.getHeight() * 13.5f / 27;
        touch(letters, MotionEvent.ACTION_DOWN, 1, m);
        touch(letters, MotionEvent.ACTION_UP, 1, m);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(12, list.getFirstVisiblePosition());

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        // Opening search from the toolbar menu must hide the letter bar, so the bar cannot jump
        // the list while it is filtered.
        MaterialSearchView search = main.findViewById(R.id.search_contact_view);
        assertTrue(search.isSearchOpen());
        assertEquals(View.GONE, letters.getVisibility());
        ((EditText) search.getChildAt(0)).setText("zs");
        // The query "zs" matches no Latin name, so the single row left must be the Chinese
        // contact, found by the initials of its name.
        TestSupport.await(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("张三", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
        // Index 25 gives 1000 + 25 = 1025, appended to "1390000".
        assertEquals("13900001025", ((TextView) row.findViewById(R.id.text_number)).getText().toString());

        // Back closes the search first, and the full list of 26 contacts comes back.
        main.onBackPressed();
        assertTrue(!search.isSearchOpen());
        TestSupport.await(() -> list.getAdapter().getCount() == NAMES.length);
    }

    @Test
    public void aCompanyUserGetsTheDirectoryAndPullingRefreshesIt() throws Exception {
        // Two users in the same department of company "100"; the login below uses the first user's
        // credentials.
        host.company.addUser("100", "zhang", "p1", "Zhang", "8001", "Sales", true);
        host.company.addUser("100", "li", "p2", "Li", "8002", "Sales", false);
        // Storing the company login token is what makes the tab treat the user as a company user.
        AppConfig.getInstance().setAuthorization(ScreenHost.companyLogin("100", "zhang", "p1").getToken());
        MainActivity main = contactsTab();
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.magic_indicator)).getChildAt(0)).getChildAt(1).performClick();
        // The directory sits on the indicator's second page, which the click above selects; it is
        // filled asynchronously, hence the wait for one group holding two children.
        ExpandableListView directory = main.findViewById(R.id.list_contact);
        TestSupport.await(() -> directory.getExpandableListAdapter().getGroupCount() == 1
                && directory.getExpandableListAdapter().getChildrenCount(0) == 2);
        assertEquals("Sales", directory.getExpandableListAdapter().getGroup(0));

        // Added after the first load in a new department, so only a refresh can make a second
        // group appear.
        host.company.addUser("100", "wang", "p3", "Wang", "8003", "Support", true);
        ViewPagerSwipeRefreshLayout pull = main.findViewById(R.id.swipe_refresh_layout);
        // A downward drag from y 10 to y 900 is long enough to put the layout into the refreshing
        // state.
        touch(pull, MotionEvent.ACTION_DOWN, 100, 10);
        touch(pull, MotionEvent.ACTION_MOVE, 100, 40);
        touch(pull, MotionEvent.ACTION_MOVE, 100, 900);
        touch(pull, MotionEvent.ACTION_UP, 100, 900);
        assertTrue(pull.isRefreshing());
        // The layout tells its listener once the spinner's view animation ends, which needs a
        // drawing window; the listener is the fragment.
        main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CompanyContactsFragment)
                .forEach(f -> ((CompanyContactsFragment) f).onRefresh());
        // After the refresh, "Support" joins "Sales" as a second group.
        TestSupport.await(() -> directory.getExpandableListAdapter().getGroupCount() == 2);

        directory.expandGroup(0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // With group 0 expanded, flat position 0 is the group header and position 1 is its first
        // child, so the click lands on a person.
        directory.performItemClick(directory.getChildAt(1), 1, 0);
        Intent call = shadowOf(ScreenHost.app()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // The call screen is started with the company-user flag, so it dials the directory number
        // as a company call.
        assertTrue(call.getBooleanExtra(CallKeys.KEY_IS_COMPANY_USER, false));
    }
}
