package com.pririvan.clocall;

import com.pririvan.clocall.database.CallLogDao;
import com.pririvan.clocall.database.ContactDao;
import com.pririvan.clocall.database.ContactDataSource;
import com.pririvan.clocall.database.CoreDatabaseHelper;
import com.pririvan.clocall.util.DeviceIdManager;

import org.robolectric.shadows.ShadowLooper;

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
                ContactDataSource.class, DeviceIdManager.class}) {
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
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
