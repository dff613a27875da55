/*
 * Tests the device id that DeviceIdManager creates and keeps in two places: AppConfig and a file.
 * The first test creates an id, checks that only its encoded form is stored, and reads it back
 * from the cache, from the settings, and then from the file alone. The second test plants a
 * foreign value in the file and expects the default id. The setup resets the singletons, so no
 * cached id carries over between tests.
 */
package com.pririvan.clocall.util;

import android.os.Environment;

import com.beltanex.base.TurkeyMagic;
import com.pririvan.clocall.TestSupport;
import com.pririvan.clocall.config.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdManagerTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    /**
     * Locates the id file on external storage when it is mounted and in the app's files directory
     * otherwise; the second test writes its foreign value here.
     */
    private static File idFile() {
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : RuntimeEnvironment.getApplication().getFilesDir();
        return new File(dir, DeviceIdManager.DEVICE_ID_FILE_NAME);
    }

    @Test
    public void newDeviceIdIsStoredEncodedAndReadBack() throws Exception {
        String id = DeviceIdManager.getDeviceId();
        // A new id starts with "to" and ends with "talk".
        assertTrue(id, id.startsWith("to") && id.endsWith("talk"));
        String stored = AppConfig.getInstance().getDeviceId();
        // The settings hold an encoded form that differs from the id, and TurkeyMagic.func0x02
        // turns that form back into the id.
        assertNotEquals(id, stored);
        assertEquals(id, TurkeyMagic.func0x02(stored));

        // Clearing the cache forces the next read to go to storage instead of returning the value
        // held in memory.
        DeviceIdManager.clearCache();
        assertEquals(id, DeviceIdManager.getDeviceId());

        // with the settings cleared, the file still holds it
        AppConfig.getInstance().setDeviceId(null);
        DeviceIdManager.clearCache();
        assertEquals(id, DeviceIdManager.getDeviceId());
        // Reading the id from the file also puts the same encoded form back into the settings.
        assertEquals(stored, AppConfig.getInstance().getDeviceId());
    }

    @Test
    public void fileThatHoldsNoDeviceIdGivesTheDefault() throws Exception {
        // A value encoded the same way but not holding a device id.
        Files.write(idFile().toPath(), TurkeyMagic.func0x01("someone else").getBytes(StandardCharsets.UTF_8));

        // The file is then overwritten with the default, so later reads agree with it.
        assertEquals("0000-0000-0000-0000", DeviceIdManager.getDeviceId());
        assertEquals("0000-0000-0000-0000", new String(Files.readAllBytes(idFile().toPath()), StandardCharsets.UTF_8));
    }
}
