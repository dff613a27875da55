/*
 * Checks two parts of the push SDK under Robolectric. DataMessageDispatcher posts the callback to
 * the main looper only for a data message with a callback, so nothing runs until the looper is
 * idled. NotificationChannelHelper creates its default channel on the TaskExecutor worker with the
 * name from a string resource and default importance, and the same helper does not create it a
 * second time.
 */
package com.heytap.mcssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.heytap.mcssdk.callback.DataMessageDispatcher;
import com.heytap.mcssdk.channel.NotificationChannelHelper;
import com.heytap.mcssdk.thread.TaskExecutor;
import com.heytap.msp.push.mode.BaseMode;
import com.heytap.msp.push.mode.DataMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeytapPushTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dispatchesADataMessageToItsCallbackOnTheMainThread() {
        final List<Object> seen = new ArrayList<>();
        DataMessage message = new DataMessage();
        // An object of another type number, whose callback must never run.
        BaseMode other = new BaseMode() {
            @Override
            public int getType() {
                return 4105;
            }
        };
        DataMessageDispatcher dispatcher = new DataMessageDispatcher();
        dispatcher.dispatch(context, other, (ctx, msg) -> seen.add(msg));
        dispatcher.dispatch(context, message, (ctx, msg) -> {
            seen.add(Looper.myLooper() == Looper.getMainLooper());
            seen.add(msg);
        });
        dispatcher.dispatch(context, message, null);
        // Nothing has run yet, so dispatch posts to the main looper instead of calling at once.
        assertTrue(seen.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        // Only the data message with a callback ran, adding its main-thread check and the message
        // itself.
        assertEquals(2, seen.size());
        assertEquals(true, seen.get(0));
        assertSame(message, seen.get(1));
    }

    @Test
    public void createsTheDefaultChannelOnce() throws Exception {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannelHelper helper = new NotificationChannelHelper();

        helper.ensureDefaultChannel(context);
        drainExecutor();
        NotificationChannel channel = manager.getNotificationChannel("Heytap PUSH");
        // The channel's name comes from the system_default_channel string resource.
        assertEquals(context.getString(R.string.system_default_channel), channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());

        manager.deleteNotificationChannel("Heytap PUSH");
        helper.ensureDefaultChannel(context);
        drainExecutor();
        // After the channel is deleted, a second call on the same helper does not create it again.
        assertNull(manager.getNotificationChannel("Heytap PUSH"));
    }

    /** The helper's single worker runs tasks in order, so a latch queued after them ends them. */
    private static void drainExecutor() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        TaskExecutor.execute(latch::countDown);
        // Waits at most five seconds for the queued tasks to finish.
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }
}
