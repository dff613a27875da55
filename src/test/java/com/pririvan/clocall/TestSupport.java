package com.pririvan.clocall;

import com.pririvan.clocall.database.CallLogDao;
import com.pririvan.clocall.database.ContactDao;
import com.pririvan.clocall.database.ContactDataSource;
import com.pririvan.clocall.database.CoreDatabaseHelper;
import com.pririvan.clocall.util.DeviceIdManager;
import com.pririvan.clocall.util.RingingUtils;

import org.robolectric.shadows.ShadowLooper;

import app.lorveno.socket.WebSocketManager;
import okhttp3.OkHttpClient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

public final class TestSupport {
    private TestSupport() {
    }

    /**
     * The app's singletons keep the database handle and context of the test that made them; each
     * test starts with a new application.
     */
    public static void resetSingletons() throws IllegalAccessException {
        for (Class<?> type : new Class<?>[]{CoreDatabaseHelper.class, ContactDao.class, CallLogDao.class,
                ContactDataSource.class, DeviceIdManager.class, RingingUtils.class}) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /**
     * Runs the main looper until done holds, for work that answers there from another thread.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        assertTrue("timed out", await(30_000, done));
    }

    private static boolean await(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /**
     * Closes the app's call-server socket and waits until none is left open, opening or closing and
     * no reconnect is due, so that the call server stand-in can stop. WebSocketManager is static and
     * outlives the test: a socket that the stopping stand-in cuts off fails, or stays open with no
     * one at the other end, and a failure starts a Timer that connects to the last url later, in
     * whichever test runs then.
     */
    public static void closeCallSocket() throws Exception {
        Field client = WebSocketManager.class.getDeclaredField("client");
        Field retryDelay = WebSocketManager.class.getDeclaredField("retryDelay");
        client.setAccessible(true);
        retryDelay.setAccessible(true);
        // OkHttp runs each web socket as one call, from its handshake until it has closed or failed.
        BooleanSupplier noSocket = () -> {
            try {
                OkHttpClient okHttp = (OkHttpClient) client.get(null);
                return okHttp == null || okHttp.dispatcher().runningCallsCount() == 0;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
        do {
            WebSocketManager.close();
            await(() -> noSocket.getAsBoolean() && !WebSocketManager.isConnected());
            // A socket failed in this test, so its Timer is due: it connects to this stand-in, and
            // that socket is closed in turn; an open resets the delay to 1000.
        } while (retryDelay.getInt(null) != 1000 && await(retryDelay.getInt(null) + 1000, () -> !noSocket.getAsBoolean()));
    }
}
