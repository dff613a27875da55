/*
 * Runs the embedded event logger end to end against a local collector stub. It covers init, the
 * register, settings, AB config and AC requests, and tracked events stored as packs in the
 * database and sent in batches to /log. It also covers retries after a failed send, sessions and
 * page events, hand-off from a non-logging process by broadcast, and OAID lookups. setUp points
 * every URL at the stub, clears the engine singleton by reflection, creates the tables, runs init
 * on a background thread and waits for the first settings request, so each test starts on a
 * running engine. The engine's threads wait on Robolectric's clock, so await advances that clock
 * while polling, and tearDown resets the static hooks that tests set.
 */
package com.bytedance.embedapplog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;

import com.bytedance.embedapplog.collector.Collector;

import com.pririvan.clocall.stub.CollectorServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The logger's jobs through the facade, against the collector stand-in. The engine is a process
 * singleton, so each test sets it up again from a background thread, which the facade allows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLogTest {
    /**
     * The collector stub, which records what it took per path; tests stop and restart it to make
     * the collector unreachable.
     */
    private final CollectorServer server = new CollectorServer();
    /**
     * The config setUp starts the engine with; the second-init test checks that it is still the
     * one in use.
     */
    private InitConfig options;

    @Before
    public void setUp() throws Exception {
        // A batch interval of one second, so a tracked event goes out within the test.
        server.setSettings(new JSONObject().put("batch_event_interval", 1));
        // Port 0 takes a free port, and the options read the URL from the stub after it has
        // started.
        server.start(0);
        options = options(server.getUrl());
        // A new engine each test, as a new process has: the manager keeps state such as the one
        // AC request it makes.
        newEngine();
        // Tests that start a second engine would race the first one to make the tables.
        try (EventStore store = new EventStore(RuntimeEnvironment.getApplication(), null, null)) {
            // Opening the store for writing creates the tables, and it is closed again before
            // init.
            store.getWritableDatabase();
        }
        init(options);
        // Returns once the engine has asked the stub for settings, so each test starts on a
        // running engine.
        await(() -> !server.received("/settings").isEmpty());
    }

    @After
    public void tearDown() {
        // Stopped after each test; the tests that stop it midway start it again before they end.
        server.stop();
        // These are static and would otherwise reach the next test's engine.
        TeaLog.logEnabled = false;
        AppLog.abConfigSaver = null;
        AppLog.setOaidListener(null);
    }

    private static void newEngine() throws Exception {
        // Clearing the singleton field makes the next init build a new manager instead of reusing
        // this one's state.
        Field instance = WorkerManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void init(InitConfig options) throws InterruptedException {
        // Init runs on its own thread and is joined, so it has returned when this method does; on
        // the main thread a second init is refused, as a test below checks.
        Thread init = new Thread(() -> AppLog.init(RuntimeEnvironment.getApplication(), options));
        init.start();
        init.join();
    }

    @Test
    public void initAssemblesTheHeaderAndRecordsTheLaunch() throws Exception {
        // The channel from InitConfig is in the header right after init.
        assertEquals("test_channel", AppLog.getHeaderValue("channel", null));
        // Showing an activity starts a page, which is logged as a bav2b_page event.
        Robolectric.buildActivity(Activity.class).setup();

        JSONObject batch = await(() -> batchWith("event_v3", "bav2b_page"));
        JSONObject header = batch.getJSONObject("header");
        assertEquals("1234", header.getString("aid"));
        assertEquals("test_channel", header.getString("channel"));
        assertEquals("com.pririvan.clocall", header.getString("package"));
        assertEquals("1.0.0", header.getString("app_version"));
        // The device id is the one from the stub's register answer.
        assertEquals("1000000000001", header.getString("device_id"));
        JSONObject launch = batch.getJSONArray("launch").getJSONObject(0);
        // The launch and the first event share one session id.
        assertEquals(launch.getString("session_id"), batch.getJSONArray("event_v3").getJSONObject(0).getString("session_id"));
    }

    @Test
    public void trackedEventIsStoredBatchedSentAndDeletedAfter200() throws Exception {
        AppLog.onEventV3("click", new JSONObject().put("a", 1));

        // It is sent within the one-second batch interval that setUp put in the stub's settings.
        JSONObject event = await(() -> sentEvent("click"));
        assertEquals(1, event.getJSONObject("params").getInt("a"));
        // The logger fills in the index and the local time; the caller passes neither.
        assertTrue(event.getLong("tea_event_index") > 0);
        assertTrue(event.getLong("local_time_ms") > 0);
        // Waits until no stored pack holds the event any more, which follows the 200 answer.
        await(() -> storedPacks().contains("click") ? null : "gone");
    }

    @Test
    public void failedSendKeepsThePackForTheNextTry() throws Exception {
        // The port is parsed from the URL so the stub can come back on it, since the engine keeps
        // sending to the URLs it was started with.
        int port = Integer.parseInt(server.getUrl().substring(server.getUrl().lastIndexOf(':') + 1));
        server.stop();
        AppLog.onEventV3("offline", null);

        // The pack stays stored, with failure code -1, while the collector is down.
        await(() -> storedPacks().matches("(?s).*offline[^\n]* fail=-1\n.*"));
        server.start(port);
        // Once the stub is back on the same port, the next try sends the kept pack and then
        // deletes it.
        assertNotNull(await(() -> sentEvent("offline")));
        await(() -> storedPacks().contains("offline") ? null : "gone");
    }

    @Test
    public void customHeaderReachesTheNextSend() throws Exception {
        HashMap<String, Object> custom = new HashMap<>();
        custom.put("tenant", "blue");
        // The custom values go under header.custom in the next batch.
        AppLog.setHeaderInfo(custom);
        AppLog.onEventV3("after_custom", null);

        await(() -> sentEvent("after_custom"));
        JSONObject header = batchWith("event_v3", "after_custom").getJSONObject("header");
        assertEquals("blue", header.getJSONObject("custom").getString("tenant"));
    }

    @Test
    public void aSecondInitOnTheMainThreadIsRefused() {
        // This config points at a port nothing listens on, and it must be ignored.
        AppLog.init(RuntimeEnvironment.getApplication(), options("http://127.0.0.1:1"));
        // The config from the background init in setUp is still the one in use.
        assertSame(options, AppLog.getInitConfig());
    }

    @Test
    public void sendDataTriesTheUrlsInOrderUntilOneTakesTheBatch() {
        // The batch is compressed and encrypted the way the logger sends it.
        byte[] batch = AppLog.compressAndEncrypt("{\"magic_tag\":\"ss_app_log\"}");
        String base = server.getUrl();
        // The first URL answers 404, so the second is tried and takes the batch with 200.
        assertEquals(200, NetworkClient.sendData(new String[]{base + "/nowhere", base + "/log"}, batch, null));
        // With only the failing URL, its status code is returned.
        assertEquals(404, NetworkClient.sendData(new String[]{base + "/nowhere"}, batch, null));
        // A URL nothing listens on gives -1.
        assertEquals(-1, NetworkClient.sendData(new String[]{"http://127.0.0.1:1/log"}, batch, null));
        // post gives null when the answer is a 404.
        assertNull(NetworkClient.post(base + "/nowhere", new JSONObject()));
    }

    @Test
    public void registerPostsTheHeaderSavesTheIdsAndTellsTheDataObserver() throws Exception {
        // The register request that init sent during setUp.
        JSONObject request = server.received("/register").get(0);
        assertEquals("ss_app_log", request.getString("magic_tag"));
        assertEquals("1234", request.getJSONObject("header").getString("aid"));
        // The ids from the register answer are saved in these preferences.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("embed_applog_stats", 0);
        assertEquals("1000000000001", prefs.getString("device_id", null));
        assertEquals("6000000000001", prefs.getString("install_id", null));
        assertEquals("1000000000001", AppLog.getDeviceId());

        // The default observer logs what it is told; registering again gives the same ids.
        TeaLog.logEnabled = true;
        // Registering again succeeds and yields the same ids, which the default observer logs
        // while TeaLog logging is on.
        assertTrue(new RegisterTask(RuntimeEnvironment.getApplication(), AppLog.headerManager, WorkerManager.getRules()).run());
        assertTrue(ShadowLog.getLogsForTag("TeaLog").stream().anyMatch(log ->
                log.msg.equals("onIdChanged, false, 1000000000001, 6000000000001, ssid-1000000000001")));
    }

    @Test
    public void registerRetriesAtTheDefaultStepsWhileTheDeviceHasNoId() throws Exception {
        server.stop();
        Application app = RuntimeEnvironment.getApplication();
        // With the collector down and no saved id, register cannot get an id, so the task steps
        // through its retry delays.
        forgetTheRegister(app);
        Config config = new Config(app, options);
        HeaderManager header = new HeaderManager(app, config);
        assertTrue(header.loadHeader());
        RegisterTask task = new RegisterTask(app, header, new SessionManager(header, config));
        // Reads seven successive delays without running the task.
        long[] waits = new long[7];
        for (int i = 0; i < waits.length; i++) {
            waits[i] = task.getNextDelay();
        }
        // Each delay, in milliseconds, is used twice before the next one: 10 s, 20 s, 60 s, then
        // 180 s.
        assertArrayEquals(new long[]{10000, 10000, 20000, 20000, 60000, 60000, 180000}, waits);
        server.start(0);
    }

    @Test
    public void abConfigIsFetchedOnceTheDeviceIsKnownAndSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Config config = new Config(app, options);
        forgetTheRegister(app);
        HeaderManager unregistered = new HeaderManager(app, config);
        unregistered.loadHeader();
        // Without a device id the AB task returns false and sends the stub nothing.
        assertFalse(new AbConfigTask(app, unregistered, config).run());
        assertTrue(server.received("/ab").isEmpty());

        JSONObject ab = new JSONObject().put("exp", new JSONObject().put("vid", "11"));
        server.setAbConfig(ab);
        // The next settings answer turns AB on.
        server.setSettings(new JSONObject().put("bav_ab_config", true));
        List<JSONObject> stored = new CopyOnWriteArrayList<>();
        // Only answers flagged as changed are kept.
        AppLog.abConfigSaver = (changed, answer) -> {
            if (changed) {
                stored.add(answer);
            }
        };
        // A start with the settings due again: they turn AB on.
        await(() -> config.getLastConfigTime() != 0);
        // Removing the last settings time makes the next start fetch settings again.
        app.getSharedPreferences("embed_applog_stats", 0).edit().remove("app_log_last_config_time").commit();
        // a new engine, as a restarted process has, so the first one's threads do not share its fields
        newEngine();
        init(options);
        // The AB answer is applied and then handed to the saver.
        await(() -> AppLog.getAbConfig().has("exp"));
        assertEquals(ab.toString(), AppLog.getAbConfig().toString());
        assertEquals(ab.toString(), stored.get(0).toString());
        JSONObject request = server.received("/ab").get(0);
        // The AB request carries the registered device id.
        assertEquals("1000000000001", request.getJSONObject("header").getString("device_id"));
    }

    @Test
    public void aRestartedLoggerHasTheStoredIdsBeforeAnyRegisterAnswers() throws Exception {
        // Waits for register so the ids are stored before the restart.
        await(() -> "1000000000001".equals(AppLog.getDeviceId()));
        // With the collector down, only the stored ids can fill the restarted logger's header.
        server.stop();
        newEngine();
        init(options);

        // The new engine's header loads even though no register answer can come.
        await(() -> AppLog.headerManager.getHeaderIfLoaded());
        assertEquals("1000000000001", AppLog.getDeviceId());
        assertEquals("6000000000001", AppLog.getHeaderValue("install_id", null));
        // After loading from storage the device id state is 1.
        assertEquals(1, AppLog.headerManager.getDeviceIdState());
        server.start(0);
    }

    @Test
    public void anAbVersionGivenAtInitIsInTheHeader() throws Exception {
        newEngine();
        // An AB version, "11", given in the config before init.
        init(options(server.getUrl()).setAbVersion("11"));

        await(() -> AppLog.headerManager.getHeaderIfLoaded());
        assertEquals("11", AppLog.getHeaderValue("ab_version", null));
    }

    @Test
    public void acIsSentOnceASessionHasShownUi() throws Exception {
        // An event before any activity, in a session without UI.
        AppLog.onEventV3("no_ui", null);
        await(() -> sentEvent("no_ui"));
        // Sent events alone do not cause an AC request.
        assertTrue(server.received("/ac").isEmpty());

        Robolectric.buildActivity(Activity.class).setup();
        // Once an activity appears, AC goes out with the device id.
        await(() -> !server.received("/ac").isEmpty());
        assertEquals("1000000000001", server.received("/ac").get(0).getString("device_id"));
    }

    @Test
    public void eachLaunchAndEachSessionEndReachTheCollectorOnce() throws Exception {
        // A session without UI, then a page: a second session starts and the first one ends.
        AppLog.onEventV3("before_ui", null);
        String first = await(() -> sentEvent("before_ui")).getString("session_id");
        Robolectric.buildActivity(Activity.class).setup();
        AppLog.onEventV3("after_ui", null);
        String second = await(() -> sentEvent("after_ui")).getString("session_id");
        await(() -> sent("terminate", first) > 0);
        // One more round, which sends nothing of the two sessions again.
        AppLog.onEventV3("round_after", null);
        await(() -> sentEvent("round_after"));

        assertNotEquals(first, second);
        // sent counts across all batches, so a record sent twice would count 2.
        assertEquals(1, sent("launch", first));
        assertEquals(1, sent("launch", second));
        assertEquals(1, sent("terminate", first));
    }

    @Test
    public void pagesRecordTheirExposuresAndAPlayRightAfterACloseGoesOnFromIt() throws Exception {
        // The first page is shown and then paused, and after that a second activity is shown.
        Robolectric.buildActivity(Activity.class).setup().pause();
        Robolectric.buildActivity(Activity.class).setup();

        List<JSONObject> pages = await(() -> {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject batch : server.received("/log")) {
                JSONArray events = batch.optJSONArray("event_v3");
                for (int i = 0; events != null && i < events.length(); i++) {
                    if ("bav2b_page".equals(events.optJSONObject(i).optString("event"))) {
                        found.add(events.optJSONObject(i).optJSONObject("params"));
                    }
                }
            }
            // Returns null until exactly three page events have been sent.
            return found.size() == 3 ? found : null;
        });
        String tag = pages.get(0).getString("session_tag");
        // The first page record has duration -1 and sets the session tag.
        assertEquals(-1, pages.get(0).getLong("duration"));
        assertEquals(tag, pages.get(1).getString("session_tag"));
        // The record from the pause carries the same tag and a duration.
        assertTrue(pages.get(1).getLong("duration") >= 0);
        assertNotEquals(tag, pages.get(2).getString("session_tag"));
        // The third page opens a new session tag and points its play_tag at the first one.
        assertEquals(tag, pages.get(2).getString("play_tag"));
    }

    @Test
    public void aProcessThatDoesNotLogHandsItsEventsToTheMainOnesCollector() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InitConfig sub = options(server.getUrl());
        // Not the main process, so events are broadcast from here instead of sent.
        sub.setMainProcess(false);
        init(sub);
        AppLog.onEventV3("from_sub", new JSONObject().put("a", 2));

        Intent broadcast = await(() -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                // The events travel as strings in the EMBED_K_DATA array extra.
                String[] data = intent.getStringArrayExtra("EMBED_K_DATA");
                if (data != null && Arrays.toString(data).contains("from_sub")) {
                    return intent;
                }
            }
            return null;
        });
        // The broadcast targets a receiver registered in the manifest, the Collector class.
        assertNotNull(app.getPackageManager().getReceiverInfo(broadcast.getComponent(), 0));
        assertEquals(Collector.class.getName(), broadcast.getComponent().getClassName());

        // The main process takes the broadcast and sends the event as its own.
        init(options);
        // Collector is called directly with the broadcast, as the system would deliver it.
        new Collector().onReceive(app, broadcast);
        // The event is sent by this process with its params intact.
        assertEquals(2, await(() -> sentEvent("from_sub")).getJSONObject("params").getInt("a"));
    }

    @Test
    public void huaweiOaidIsReadFromTheSettingsStoredAndToldToTheListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device is given this manufacturer and its ID package, and the OAID and track-limit
        // flag are put into global settings for the logger to read.
        ShadowBuild.setManufacturer("HUAWEI");
        PackageInfo hwid = new PackageInfo();
        hwid.packageName = "com.huawei.hwid";
        shadowOf(app.getPackageManager()).installPackage(hwid);
        Settings.Global.putString(app.getContentResolver(), "pps_oaid", "oaid-7");
        Settings.Global.putString(app.getContentResolver(), "pps_track_limit", "true");
        List<String> told = new CopyOnWriteArrayList<>();
        // The listener collects each OAID the logger reports.
        AppLog.setOaidListener(result -> told.add(result.id));
        init(options);

        await(() -> told.contains("oaid-7"));
        // The result is also stored: the id, the track-limit flag read as TRUE, and a fail count
        // of 1.
        OaidModel stored = new OaidStore(app).load();
        assertEquals("oaid-7", stored.id);
        assertEquals(Boolean.TRUE, stored.isTrackLimited);
        assertEquals(1, stored.failCount);
        // OaidHelper also returns the id in a map under "id".
        assertEquals("oaid-7", OaidHelper.getOaid(0).get("id"));
    }

    @Test
    public void anOaidFromAVendorServiceJoinsTheHeadersOnceKnown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("asus");
        PackageInfo asus = new PackageInfo();
        asus.packageName = "com.asus.msa.SupplementaryDID";
        shadowOf(app.getPackageManager()).installPackage(asus);
        // Binding to this component connects to the stub below, which answers the OAID.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(asus.packageName, asus.packageName + ".SupplementaryDIDService"),
                new ISupplementaryDid.Stub() {
                    @Override
                    public String getOaid() {
                        return "asus-1";
                    }
                });
        List<String> told = new CopyOnWriteArrayList<>();
        AppLog.setOaidListener(result -> told.add(result.id));
        // A new engine, so init goes through the OAID lookup with this setup.
        newEngine();
        init(options);
        // The header loads before the service answers: the service connects on the main looper.
        await(() -> AppLog.headerManager.getHeaderIfLoaded());
        await(() -> {
            // The service connection is delivered on the main looper, so that looper must be idled
            // for it to arrive.
            shadowOf(Looper.getMainLooper()).idle();
            return told.contains("asus-1");
        });

        AppLog.onEventV3("after_oaid", null);
        // An event sent once the OAID is known has it in its batch header.
        assertEquals("asus-1", await(() -> batchWith("event_v3", "after_oaid")).getJSONObject("header").optString("oaid"));
    }

    /** Drops the stored ids and register time, as on a device that never registered. */
    private static void forgetTheRegister(Application app) {
        // install_id is kept, and commit writes at once, before the next read.
        app.getSharedPreferences("embed_applog_stats", 0).edit().remove("device_id").remove("register_time").commit();
    }

    private static InitConfig options(String base) {
        // The aid and channel are the values the header tests check, and the five URLs are, in
        // order, register, settings, AB, AC and log.
        InitConfig options = new InitConfig("1234", "test_channel")
                .setUrls(base + "/register", base + "/settings", base + "/ab", base + "/ac", base + "/log")
                .setSensitiveInfoProvider(() -> "02:00:00:00:00:00");
        // Robolectric's pid has no /proc entry to read the process name from.
        options.setMainProcess(true);
        return options;
    }

    /**
     * Advances the fake clock, which the engine's threads wait on, until the value is there.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Twenty seconds of real time; each round sleeps at least 20 ms, so there are at most 1000
        // rounds and 100 s of fake time.
        long end = System.nanoTime() + 20_000_000_000L;
        T result;
        // Null and FALSE mean not yet; any other value, TRUE included, ends the wait and is
        // returned.
        while ((result = value.get()) == null || Boolean.FALSE.equals(result)) {
            assertTrue("timed out", System.nanoTime() < end);
            // Moves the fake clock so the engine's threads waiting on it wake.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            // Gives those threads real time to run.
            Thread.sleep(20);
        }
        return result;
    }

    /** The first batch the collector took whose array holds the named event. */
    private JSONObject batchWith(String array, String event) {
        for (JSONObject batch : server.received("/log")) {
            JSONArray items = batch.optJSONArray(array);
            // Matches on the serialized array including the closing quote, so a name that only
            // starts with the event does not match.
            if (items != null && items.toString().contains("\"event\":\"" + event + "\"")) {
                return batch;
            }
        }
        return null;
    }

    private JSONObject sentEvent(String name) {
        // Only the first batch holding the name is searched.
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

    /** How many records in the named array of the batches taken at /log belong to the session. */
    private int sent(String array, String sessionId) {
        int count = 0;
        for (JSONObject batch : server.received("/log")) {
            JSONArray items = batch.optJSONArray(array);
            for (int i = 0; items != null && i < items.length(); i++) {
                // Every batch is counted, so a resent record is counted again.
                count += sessionId.equals(items.optJSONObject(i).optString("session_id")) ? 1 : 0;
            }
        }
        return count;
    }

    /** Each stored pack's request, unpacked, followed by " fail=" and its failure code. */
    private static String storedPacks() {
        StringBuilder text = new StringBuilder();
        try (EventStore store = new EventStore(RuntimeEnvironment.getApplication(), null, null);
             Cursor cursor = store.getReadableDatabase().rawQuery("SELECT _data, _fail FROM pack", null)) {
            while (cursor.moveToNext()) {
                // Each pack is unzipped back to its JSON text.
                GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(cursor.getBlob(0)));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                // Appends the text and then the code, one pack per line, as the failed-send regex
                // expects.
                text.append(out).append(" fail=").append(cursor.getInt(1)).append('\n');
            }
        } catch (Exception e) {
            // Any read error fails the test.
            throw new AssertionError(e);
        }
        return text.toString();
    }
}
