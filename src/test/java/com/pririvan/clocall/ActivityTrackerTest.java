/*
 * Runs the main screen under Robolectric against local company and call servers and checks what
 * happens when it goes to the background, with the background rule's random draw pinned through
 * KeyboardUtils. A personal user, signed in with a call server account, has the app closed on a
 * draw of 40 or less and kept on 41. A company user with only an authorization token is kept even
 * on 0. A kept app that lost its call socket registers again when it returns and opens the call
 * screen for a call that rang in the meantime.
 */
package com.pririvan.clocall;

import android.content.Intent;

import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.ui.dial.CallActivity;
import com.pririvan.clocall.ui.main.MainActivity;
import com.pririvan.clocall.util.CallKeys;
import com.pririvan.clocall.util.KeyboardUtils;
import com.pririvan.clocall.viewmode.DmClientViewMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Random;

import app.lorveno.call.CallClient.ConnectionState;
import app.lorveno.call.VertoPeer;
import app.lorveno.socket.WebSocketManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app going to the background and coming back, with the main screen the only one started.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        host = ScreenHost.start();
        ScreenHost.grantPermissions();
    }

    @After
    public void tearDown() throws Exception {
        // KeyboardUtils holds its Random statically, so the pinned draw is swapped for a real one
        // before the next test.
        KeyboardUtils.setRandom(new Random());
        host.stop();
    }

    /** The next draw of the background rule, from 0 to 100. */
    private static void draw(int value) {
        // Answers every nextInt with the given value whatever the bound, so the rule sees exactly
        // that draw.
        KeyboardUtils.setRandom(new Random() {
            @Override
            public int nextInt(int bound) {
                return value;
            }
        });
    }

    private static DmClientViewMode viewMode() {
        return App.instance().getAppViewModelProvider().get(DmClientViewMode.class);
    }

    private static void registered(boolean connected) throws Exception {
        // Waits until the register state matches the wanted one; for false, any state other than
        // Connected counts.
        TestSupport.await(() -> connected == (viewMode().getMRegisterState().getValue() == ConnectionState.Connected));
    }

    @Test
    public void backInTheForegroundTheAppRegistersAgainAndShowsTheCallThatRang() throws Exception {
        host.sipUser("alice", "pa");
        host.calls.addAccount("bob", "pb");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        registered(true);
        // 100 is above the limit of 40 that the second test finds, so the stopped app stays open
        // to receive the call.
        draw(100);
        main.pause().stop();
        VertoPeer bob = new VertoPeer(host.calls.getUrl(), "bob", "pb");
        bob.call("verto.invite", "in-1", "alice");
        TestSupport.await(() -> "bob".equals(viewMode().getMCaller().getValue()));
        // Drops the app's call socket while it is in the background, so coming back has to
        // register anew.
        WebSocketManager.close();
        registered(false);

        main.restart();
        registered(true);
        Intent call = shadowOf(ScreenHost.app()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("bob", call.getStringExtra(CallKeys.KEY_CALL_NUMBER));
        // The default passed is true, so false here means the extra was set to false, marking a
        // call still to be answered.
        assertFalse(call.getBooleanExtra(CallKeys.KEY_IS_ANSWER, true));
        // declined here, so the client's timer for a call that rang before the login ends with this test
        viewMode().endCall();
        TestSupport.await(() -> viewMode().getMCaller().getValue() == null);
        bob.close();
    }

    @Test
    public void inTheBackgroundAPersonalUsersAppClosesOnADrawUpToForty() throws Exception {
        host.sipUser("alice", "pa");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // 41 and 40 bracket the limit: 41 keeps the stopped app and 40 finishes it.
        draw(41);
        main.pause().stop();
        assertFalse(main.get().isFinishing());

        main.restart().resume();
        draw(40);
        main.pause().stop();
        assertTrue(main.get().isFinishing());
        // Once the finishing screen has stopped, the tracker reports no top activity.
        assertNull(ActivityTracker.getInstance().getTopActivity());
    }

    @Test
    public void aCompanyUsersAppStaysInTheBackgroundAndComesBackBeforeItHasACallAccount() throws Exception {
        AppConfig.getInstance().setAuthorization("token");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // 0 is the lowest draw and would close a personal user's app, yet the company user's app
        // stays.
        draw(0);
        main.pause().stop();
        assertFalse(main.get().isFinishing());

        main.restart().resume();
        assertEquals(main.get(), ActivityTracker.getInstance().getTopActivity());
    }
}
