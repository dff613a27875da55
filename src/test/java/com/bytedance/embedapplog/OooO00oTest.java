package com.bytedance.embedapplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.pririvan.clocall.stub.CollectorServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The logger's jobs through the facade, against the collector stand-in. The engine is a process
 * singleton, so each test sets it up again from a background thread, which the facade allows.
 */
@RunWith(RobolectricTestRunner.class)
public class OooO00oTest {
    private final CollectorServer server = new CollectorServer();
    private oo0o0O0 options;

    @Before
    public void setUp() throws Exception {
        // A batch interval of one second, so a tracked event goes out within the test.
        server.setSettings(new JSONObject().put("batch_event_interval", 1));
        server.start(0);
        options = options(server.getUrl());
        Thread init = new Thread(() -> OooO00o.OooO0OO(RuntimeEnvironment.getApplication(), options));
        init.start();
        init.join();
        await(() -> !server.received("/settings").isEmpty());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initAssemblesTheHeaderAndRecordsTheLaunch() throws Exception {
        assertEquals("test_channel", OooO00o.OooO00o("channel", null));
        Robolectric.buildActivity(Activity.class).setup();

        JSONObject batch = await(() -> batchWith("event_v3", "bav2b_page"));
        JSONObject header = batch.getJSONObject("header");
        assertEquals("1234", header.getString("aid"));
        assertEquals("test_channel", header.getString("channel"));
        assertEquals("com.pririvan.clocall", header.getString("package"));
        assertEquals("1.0.0", header.getString("app_version"));
        assertEquals("1000000000001", header.getString("device_id"));
        JSONObject launch = batch.getJSONArray("launch").getJSONObject(0);
        assertEquals(launch.getString("session_id"), batch.getJSONArray("event_v3").getJSONObject(0).getString("session_id"));
    }

    @Test
    public void trackedEventIsStoredBatchedSentAndDeletedAfter200() throws Exception {
        OooO00o.OooO0o("click", new JSONObject().put("a", 1));

        JSONObject event = await(() -> sentEvent("click"));
        assertEquals(1, event.getJSONObject("params").getInt("a"));
        assertTrue(event.getLong("tea_event_index") > 0);
        assertTrue(event.getLong("local_time_ms") > 0);
        await(() -> storedPacks().contains("click") ? null : "gone");
    }

    @Test
    public void failedSendKeepsThePackForTheNextTry() throws Exception {
        int port = Integer.parseInt(server.getUrl().substring(server.getUrl().lastIndexOf(':') + 1));
        server.stop();
        OooO00o.OooO0o("offline", null);

        await(() -> storedPacks().matches("(?s).*offline[^\n]* fail=-1\n.*"));
        server.start(port);
        assertNotNull(await(() -> sentEvent("offline")));
        await(() -> storedPacks().contains("offline") ? null : "gone");
    }

    @Test
    public void customHeaderReachesTheNextSend() throws Exception {
        HashMap<String, Object> custom = new HashMap<>();
        custom.put("tenant", "blue");
        OooO00o.OooO0oO(custom);
        OooO00o.OooO0o("after_custom", null);

        await(() -> sentEvent("after_custom"));
        JSONObject header = batchWith("event_v3", "after_custom").getJSONObject("header");
        assertEquals("blue", header.getJSONObject("custom").getString("tenant"));
    }

    @Test
    public void aSecondInitOnTheMainThreadIsRefused() {
        OooO00o.OooO0OO(RuntimeEnvironment.getApplication(), options("http://127.0.0.1:1"));
        assertSame(options, OooO00o.OooOOoo());
    }

    @Test
    public void sendDataTriesTheUrlsInOrderUntilOneTakesTheBatch() {
        byte[] batch = OooO00o.OooO0oo("{\"magic_tag\":\"ss_app_log\"}");
        String base = server.getUrl();
        assertEquals(200, NetworkClient.sendData(new String[]{base + "/nowhere", base + "/log"}, batch, null));
        assertEquals(404, NetworkClient.sendData(new String[]{base + "/nowhere"}, batch, null));
        assertEquals(-1, NetworkClient.sendData(new String[]{"http://127.0.0.1:1/log"}, batch, null));
        assertNull(NetworkClient.post(base + "/nowhere", new JSONObject()));
    }

    private static oo0o0O0 options(String base) {
        oo0o0O0 options = new oo0o0O0("1234", "test_channel")
                .setUrls(base + "/register", base + "/settings", base + "/ab", base + "/ac", base + "/log")
                .setSensitiveInfoProvider(() -> "02:00:00:00:00:00");
        // Robolectric's pid has no /proc entry to read the process name from.
        options.OooO0O0(true);
        return options;
    }

    /**
     * Advances the fake clock, which the engine's threads wait on, until the value is there.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        long end = System.nanoTime() + 20_000_000_000L;
        T result;
        while ((result = value.get()) == null || Boolean.FALSE.equals(result)) {
            assertTrue("timed out", System.nanoTime() < end);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return result;
    }

    /** The first batch the collector took whose array holds the named event. */
    private JSONObject batchWith(String array, String event) {
        for (JSONObject batch : server.received("/log")) {
            JSONArray items = batch.optJSONArray(array);
            if (items != null && items.toString().contains("\"event\":\"" + event + "\"")) {
                return batch;
            }
        }
        return null;
    }

    private JSONObject sentEvent(String name) {
        JSONObject batch = batchWith("event_v3", name);
        if (batch == null) {
            return null;
        }
        JSONArray events = batch.optJSONArray("event_v3");
        for (int i = 0; i < events.length(); i++) {
            if (name.equals(events.optJSONObject(i).optString("event"))) {
                return events.optJSONObject(i);
            }
        }
        return null;
    }

    /** Each stored pack's request, unpacked, followed by " fail=" and its failure code. */
    private static String storedPacks() {
        StringBuilder text = new StringBuilder();
        try (EventStore store = new EventStore(RuntimeEnvironment.getApplication(), null, null);
             Cursor cursor = store.getReadableDatabase().rawQuery("SELECT _data, _fail FROM pack", null)) {
            while (cursor.moveToNext()) {
                GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(cursor.getBlob(0)));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                text.append(out).append(" fail=").append(cursor.getInt(1)).append('\n');
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return text.toString();
    }
}
