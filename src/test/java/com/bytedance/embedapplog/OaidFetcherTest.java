/*
 * Checks, under Robolectric, how OaidFetcher picks a provider by device manufacturer and stores
 * what it fetches. One test sets a manufacturer, installs the package its provider binds to and
 * puts a stub service behind that binding; the factory then picks the matching fetcher, and each
 * fetch stores the id from the service. The fetch helper waits on a static listener while running
 * the main looper, then reads the saved model from OaidStore. The other test shows that a
 * manufacturer without a provider gets no id.
 */
package com.bytedance.embedapplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class OaidFetcherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The listener is static, so it is cleared to keep one test's callback from reaching the
        // next.
        OaidFetcher.setListener(null);
    }

    @Test
    public void asusIdComesFromItsBoundServiceAndEachFetchCountsOnTheStoredOne() throws Exception {
        ShadowBuild.setManufacturer("asus");
        install("com.asus.msa.SupplementaryDID");
        // Binding to this component yields the stub, whose getOaid always returns asus-1.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.asus.msa.SupplementaryDID", "com.asus.msa.SupplementaryDID.SupplementaryDIDService"),
                new ISupplementaryDid.Stub() {
                    @Override
                    public String getOaid() {
                        return "asus-1";
                    }
                });

        assertTrue(OaidProviderFactory.create(app) instanceof AsusDidFetcher);
        OaidModel first = fetch();
        assertEquals("asus-1", first.id);
        // Each fetch loads the stored model and raises its failCount by one, so the first gives 1,
        // the second 2, and the requestId is kept.
        assertEquals(1, first.failCount);
        OaidModel second = fetch();
        assertEquals(2, second.failCount);
        assertEquals(first.requestId, second.requestId);
    }

    @Test
    public void aDeviceWithoutAProviderHasNoOaid() {
        ShadowBuild.setManufacturer("Google");
        // With no provider for this manufacturer, getOaid returns null.
        assertNull(new OaidFetcher(app).getOaid(100));
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Runs one fetcher's query; the main looper is run meanwhile, as the service connects on it.
     */
    private OaidModel fetch() throws InterruptedException {
        // A thread-safe list, since the listener may be called off the test thread while this
        // thread polls it.
        List<String> told = new CopyOnWriteArrayList<>();
        OaidFetcher.setListener(result -> told.add(result.id));
        told.clear();
        new OaidFetcher(app).requestOaid();
        // Deadline of 10 seconds, as 10,000,000,000 nanoseconds.
        long end = System.nanoTime() + 10_000_000_000L;
        while (told.isEmpty()) {
            assertTrue("timed out", System.nanoTime() < end);
            // The service connection is delivered on the main looper, so it has to be run for the
            // fetch to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Returns what was saved, not what the listener received.
        return new OaidStore(app).load();
    }
}
