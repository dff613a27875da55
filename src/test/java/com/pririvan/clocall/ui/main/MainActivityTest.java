/*
 * Main must open with the pager at position 1, the call log. Tapping the third tab shows page 2
 * with the signed-in account alice, and tapping the first tab moves to page 0.
 */
package com.pririvan.clocall.ui.main;

import android.view.ViewGroup;
import android.widget.TextView;

import com.pririvan.clocall.R;
import com.pririvan.clocall.ScreenHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        host = ScreenHost.start();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void mainOpensOnTheCallLogAndItsTabsSwitchPages() throws Exception {
        host.sipUser("alice", "pa");
        ScreenHost.grantPermissions();
        ScreenHost.launch();
        MainActivity main = ScreenHost.next(MainActivity.class);
        assertEquals(1, main.getCurViewPagerPos());

        // The tab buttons are children of the tab strip's first child, and each child's index
        // equals its pager position.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(0);
        tabs.getChildAt(2).performClick();
        assertEquals(2, main.getCurViewPagerPos());
        // The me_account row holds an et field with the account name.
        TextView account = main.findViewById(R.id.me_account).findViewById(R.id.et);
        assertEquals("alice", account.getText().toString());

        tabs.getChildAt(0).performClick();
        assertEquals(0, main.getCurViewPagerPos());
    }
}
