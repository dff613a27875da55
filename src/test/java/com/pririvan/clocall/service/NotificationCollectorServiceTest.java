/*
 * Feeds NotificationCollectorService notifications as the system would. posted() adds a
 * notification to the NotificationManager and also calls onNotificationPosted with a
 * StatusBarNotification naming the given package. The listener acts only on a notification under
 * the app's own package while a user is signed in: it cancels the notification and registers with
 * the call server. Otherwise it leaves the notification and starts nothing.
 */
package com.pririvan.clocall.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.pririvan.clocall.App;
import com.pririvan.clocall.ScreenHost;
import com.pririvan.clocall.TestSupport;
import com.pririvan.clocall.viewmode.DmClientViewMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.lorveno.call.CallClient.ConnectionState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A vendor's push service (vivo, OPPO) shows its push as a notification of the app; the system
 * hands each posted notification to the app's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCollectorServiceTest {
    private ScreenHost host;
    private NotificationManager manager;
    private NotificationCollectorService listener;

    @Before
    public void setUp() throws Exception {
        host = ScreenHost.start();
        manager = (NotificationManager) ScreenHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notifications are built on the "push" channel, so the channel is created before any
        // is posted.
        manager.createNotificationChannel(new NotificationChannel("push", "push", NotificationManager.IMPORTANCE_HIGH));
        // Created directly; the tests call its callback themselves instead of relying on the
        // system binding it.
        listener = Robolectric.buildService(NotificationCollectorService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /** Posts a notification under the package and hands it to the listener as the system does. */
    private void posted(String packageName, int id) {
        Notification notification = new Notification.Builder(ScreenHost.app(), "push")
                .setContentTitle("CloCall").setContentText("Incoming call").build();
        manager.notify(id, notification);
        // The package is passed as both the package and the op package, with the posted id, no
        // tag, and this process's uid and user.
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, id, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    private DmClientViewMode viewMode() {
        return App.instance().getAppViewModelProvider().get(DmClientViewMode.class);
    }

    @Test
    public void theAppsOwnNotificationIsCancelledAndTheAppRegisters() throws Exception {
        host.sipUser("alice", "pa");
        posted(ScreenHost.app().getPackageName(), 7);

        // No notification is left, because the listener cancelled the app's notification with id
        // 7.
        assertEquals(0, shadowOf(manager).size());
        TestSupport.await(() -> viewMode().getMRegisterState().getValue() == ConnectionState.Connected);
    }

    @Test
    public void anotherAppsNotificationOrOneWithNobodySignedInIsLeft() throws Exception {
        // The app's notification is posted before anyone is signed in; after sign-in, the second
        // notification comes from another package.
        posted(ScreenHost.app().getPackageName(), 7);
        host.sipUser("alice", "pa");
        posted("com.other.app", 8);

        // Both notifications remain. The 300 ms wait and the looper idle give any registration
        // time to start, and a null register state shows none was attempted.
        assertEquals(2, shadowOf(manager).size());
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(viewMode().getMRegisterState().getValue());
    }
}
