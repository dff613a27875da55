/*
 * Drives an incoming call from the VertoPeer account 1002 to the signed-in alice through the app's
 * own flow. setUp puts 1002 in the fake contacts as Bob, signs alice in and waits for Connected
 * before creating the peer, so later invites have a registered callee. ringing() sends the invite
 * and runs the ComeInCallService the view model asked the system to start. The tests then fire the
 * notification's actions or full-screen intent and check the call screen, the messages the peer
 * receives, the call log and when the service stops. The last test covers NotificationCallService
 * as bound by the call screen during a call the app places.
 */
package com.pririvan.clocall.service;

import android.content.Context;
import android.content.ComponentName;
import android.app.NotificationManager;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.pririvan.clocall.App;
import com.pririvan.clocall.R;
import com.pririvan.clocall.ScreenHost;
import com.pririvan.clocall.TestSupport;
import com.pririvan.clocall.contacts.FakeContactsProvider;
import com.pririvan.clocall.database.ContactDatabaseUtils;
import com.pririvan.clocall.ui.dial.CallActivity;
import com.pririvan.clocall.util.CallKeys;
import com.pririvan.clocall.viewmode.DmClientViewMode;

import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.android.controller.ActivityController;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import app.lorveno.call.CallClient;
import app.lorveno.call.VertoPeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A call from Bob (1002, in the phone's contacts) to the signed-in alice: the invite reaches the
 * view model, which starts the incoming-call service; its notification's actions go to
 * NotificationBroadcastReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ComeInCallServiceTest {
    private ScreenHost host;
    private VertoPeer bob;
    private ComeInCallService service;

    @Before
    public void setUp() throws Exception {
        host = ScreenHost.start();
        ScreenHost.grantPermissions();
        FakeContactsProvider.register().putContact(1, "Bob", "1002", 1000);
        // Mirroring makes the contact visible to the app, so 1002 resolves to the name Bob in the
        // notification and on the call screen.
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

    /** Bob calls; the system runs the service the view model started. Returns its notification. */
    private Notification ringing() throws Exception {
        bob.call("verto.invite", "in-1", "alice");
        // Robolectric only records service starts. The test waits for the request, checks its
        // target, then creates and starts the service with that same intent so the service sees
        // the extras the view model put in it.
        TestSupport.await(() -> shadowOf(ScreenHost.app()).peekNextStartedService() != null);
        Intent start = shadowOf(ScreenHost.app()).getNextStartedService();
        assertEquals(ComeInCallService.class.getName(), start.getComponent().getClassName());
        ServiceController<ComeInCallService> controller = Robolectric.buildService(ComeInCallService.class, start)
                .create().startCommand(0, 1);
        service = controller.get();
        // The title is the incoming-call string, and the text is the contact name looked up for
        // the caller's number.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(ScreenHost.app().getString(R.string.call_incoming),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bob", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return notification;
    }

    private CallActivity callScreen() throws Exception {
        // Takes the next started activity; its intent must carry the caller's number and contact
        // name.
        CallActivity call = ScreenHost.next(CallActivity.class);
        assertEquals("1002", call.getIntent().getStringExtra(CallKeys.KEY_CALL_NUMBER));
        assertEquals("Bob", call.getIntent().getStringExtra(CallKeys.KEY_CALL_NAME));
        return call;
    }

    @Test
    public void acceptOpensTheCallScreenAnsweringAndStopsTheService() throws Exception {
        // actions[1] accepts. The call screen opens marked as answering, the peer receives
        // verto.answer, the service stops itself, and the answer button is hidden.
        ringing().actions[1].actionIntent.send();

        CallActivity call = callScreen();
        assertTrue(call.getIntent().getBooleanExtra(CallKeys.KEY_IS_ANSWER, false));
        bob.await("verto.answer");
        TestSupport.await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(View.GONE, call.findViewById(R.id.answer_btn).getVisibility());
    }

    @Test
    public void fullScreenOpensTheCallScreenRingingUntilTheCallEnds() throws Exception {
        // The full-screen intent opens the call screen still ringing, with the answer button
        // shown, while the service keeps running. A bye from the peer then stops the service and
        // finishes the screen.
        ringing().fullScreenIntent.send();

        CallActivity call = callScreen();
        assertFalse(call.getIntent().getBooleanExtra(CallKeys.KEY_IS_ANSWER, true));
        assertEquals(View.VISIBLE, call.findViewById(R.id.answer_btn).getVisibility());
        assertFalse(shadowOf(service).isStoppedBySelf());
        bob.call("verto.bye", "in-1", null);
        TestSupport.await(() -> shadowOf(service).isStoppedBySelf() && call.isFinishing());
    }

    @Test
    public void declineEndsTheCallAsRejected() throws Exception {
        // actions[0] declines. The service stops, the peer receives a bye for call in-1, and the
        // call log gets a row for 1002 with type 5.
        ringing().actions[0].actionIntent.send();

        TestSupport.await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("in-1", bob.await("verto.bye").getJSONObject("params").getString("callID"));
        try (Cursor row = ContactDatabaseUtils.getDatabaseHelper(ScreenHost.app()).getReadableDatabase()
                .rawQuery("SELECT type FROM call_log WHERE number = ?", new String[]{"1002"})) {
            assertTrue(row.moveToFirst());
            assertEquals(5, row.getInt(0));
        }
    }

    /** The in-call notification while the call screen is bound to NotificationCallService. */
    @Test
    public void theCallScreenShowsTheCallUntilItEnds() throws Exception {
        // The service is created directly and its binder is registered for its ComponentName, so
        // when CallActivity binds, Robolectric hands it this instance.
        NotificationCallService service = Robolectric.buildService(NotificationCallService.class).create().get();
        shadowOf(ScreenHost.app()).setComponentNameAndServiceForBindService(
                new ComponentName(ScreenHost.app(), NotificationCallService.class), service.onBind(null));
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                ScreenHost.app().getSystemService(Context.NOTIFICATION_SERVICE));

        CallActivity.Companion.start(ScreenHost.app(), "1002", true, false, null);
        // The activity is built from the intent that start queued. The app then sends an invite to
        // 1002, which the peer awaits below.
        ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class,
                shadowOf(ScreenHost.app()).getNextStartedActivity()).setup();
        // During the call the notification's title is the contact name and its text the number,
        // the reverse of the incoming-call notification.
        TestSupport.await(() -> notifications.size() == 1);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Bob", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("1002", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The bye uses the callID from the app's own invite. Once the screen finishes and is
        // destroyed, no notification remains.
        bob.call("verto.bye", bob.await("verto.invite").getJSONObject("params").getString("callID"), null);
        TestSupport.await(() -> call.get().isFinishing());
        call.pause().stop().destroy();
        assertEquals(0, notifications.size());
    }
}
