package com.pririvan.clocall.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import com.pririvan.clocall.App;
import com.pririvan.clocall.ScreenHost;
import com.pririvan.clocall.TestSupport;
import com.pririvan.clocall.contacts.FakeContactsProvider;
import com.pririvan.clocall.ui.dial.CallActivity;
import com.pririvan.clocall.viewmode.DmClientViewMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import app.lorveno.call.CallClient;
import app.lorveno.call.VertoPeer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-call notification while the call screen is bound to NotificationCallService, for a call
 * from alice to Bob (1002, in the phone's contacts).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCallServiceTest {
    private ScreenHost host;
    private VertoPeer bob;

    @Before
    public void setUp() throws Exception {
        host = ScreenHost.start();
        ScreenHost.grantPermissions();
        FakeContactsProvider.register().putContact(1, "Bob", "1002", 1000);
        FakeContactsProvider.mirror(ScreenHost.app());
        host.sipUser("alice", "pa");
        host.calls.addAccount("1002", "pb");
        DmClientViewMode viewMode = App.instance().getAppViewModelProvider().get(DmClientViewMode.class);
        viewMode.registerWithLogin();
        TestSupport.await(() -> viewMode.getMRegisterState().getValue() == CallClient.ConnectionState.Connected);
        bob = new VertoPeer(host.calls.getUrl(), "1002", "pb");
    }

    @After
    public void tearDown() throws Exception {
        bob.close();
        host.stop();
    }

    @Test
    public void theCallScreenShowsTheCallUntilItEnds() throws Exception {
        NotificationCallService service = Robolectric.buildService(NotificationCallService.class).create().get();
        shadowOf(ScreenHost.app()).setComponentNameAndServiceForBindService(
                new ComponentName(ScreenHost.app(), NotificationCallService.class), service.onBind(null));
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                ScreenHost.app().getSystemService(Context.NOTIFICATION_SERVICE));

        CallActivity.Companion.start(ScreenHost.app(), "1002", true, false, null);
        ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class,
                shadowOf(ScreenHost.app()).getNextStartedActivity()).setup();
        TestSupport.await(() -> notifications.size() == 1);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Bob", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("1002", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        bob.call("verto.bye", bob.await("verto.invite").getJSONObject("params").getString("callID"), null);
        TestSupport.await(() -> call.get().isFinishing());
        call.pause().stop().destroy();
        assertEquals(0, notifications.size());
    }
}
