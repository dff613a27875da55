/*
 * Tests the domain-config fetch. On init, the configured hosts are asked in turn over HTTPS for
 * /get_domains/v4/ until one returns a success message with data. That data and a refresh time are
 * saved in shared preferences, and later requests to a mapped host go to its target. Two
 * MockWebServers serve TLS with a certificate generated once for the class, which the client
 * trusts through javax.net.ssl system properties. Before each test, setUp clears the TncManager
 * singleton and EvdaDorConfig.settings, installs a Depend provider whose host list tests can
 * replace, and fakes a Wi-Fi connection and a foreground process through Robolectric shadows.
 */
package evdador.tnc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;

import app.net.queue.BasicNetwork;
import app.net.queue.OkHttpStack;
import app.talravan.config.DeviceInfoProvider;
import app.talravan.config.TncConfigHelper;
import evdador.sdk.tnc.core.request.JsonRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class TncManagerTest {
    /**
     * The data maps api.example.test to localhost, which theSavedConfigMovesLaterRequestsToItsHost
     * relies on.
     */
    private static final String SUCCESS = "{\"message\":\"success\",\"data\":{\"host_map\":{\"api.example.test\":\"localhost\"}}}";
    private static HandshakeCertificates serverCertificates;
    private static File trustStore;

    private final MockWebServer failing = new MockWebServer();
    private final MockWebServer working = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private String[] hosts;

    /** A local certificate for "localhost", and a trust store holding it for the client side. */
    @BeforeClass
    public static void makeCertificate() throws Exception {
        // The subject alternative name lets hostname checks for "localhost" pass against the mock
        // servers.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null parameters sets up an empty store, which is required before any entry
        // can be added.
        store.load(null, null);
        store.setCertificateEntry("tnc", certificate.certificate());
        trustStore = File.createTempFile("tnc-trust", ".p12");
        trustStore.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustStore)) {
            // The store password has to match the trustStorePassword property that setUp sets.
            store.store(out, "secret".toCharArray());
        }
    }

    @Before
    public void setUp() throws Exception {
        // These properties point the JDK's default trust store at the generated file, so clients
        // that use default trust accept the mock servers.
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // The singleton is cleared by reflection so that each test builds a new TncManager.
        Field instance = TncManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        EvdaDorConfig.settings = null;
        for (MockWebServer server : new MockWebServer[] {failing, working}) {
            // The false argument serves HTTPS directly rather than through a tunnelling proxy.
            server.useHttps(serverCertificates.sslSocketFactory(), false);
            server.start();
        }
        // Hosts are "host:port" strings with the failing server first, so the tests can repeat or
        // reorder them.
        hosts = new String[] {"localhost:" + failing.getPort(), "localhost:" + working.getPort()};
        EvdaDorConfig.setDepend(new Depend());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }

    @After
    public void tearDown() throws Exception {
        EvdaDorConfig.setUrlInterceptor(null);
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        failing.shutdown();
        working.shutdown();
    }

    /**
     * getHosts reads the field at call time, so a test that replaces hosts after setUp changes
     * what is fetched. getConfigValue always returns the given default.
     */
    private class Depend implements DeviceInfoProvider {
        public String getDeviceId() { return "device-1"; }
        public String getChannel() { return "test"; }
        public int getPlatformType() { return 0; }
        public int getAppVersionCode() { return 1; }
        public String getUserAgent() { return "tnc-test"; }
        public String[] getHosts() { return hosts; }
        public String getConfigValue(Context context, String name, String def) { return def; }
        public void applyConfig(Context context, Map<String, ?> values) { }
        public Address getLastKnownAddress(Context context) { return null; }
    }

    private void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The fake active network is connected and has the given type, which lets the tests switch
        // between Wi-Fi and mobile.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        // The pid and process name match this process, so the faked importance applies to the app
        // itself.
        process.pid = Process.myPid();
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // A ten-second deadline, followed by a final assertion, turns a hang into a failure.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private long lastRefreshTime() {
        // A value of 0 means no refresh time has been saved yet.
        return app.getSharedPreferences("ss_app_config", Context.MODE_PRIVATE).getLong("last_refresh_time", 0);
    }

    @Test
    public void initFetchesTheDomainConfigFromTheNextHostWhenOneFailsAndNotAgainBeforeItExpires() throws Exception {
        failing.enqueue(new MockResponse().setResponseCode(500));
        working.enqueue(new MockResponse().setBody(SUCCESS));
        long before = System.currentTimeMillis();

        EvdaDorConfig.init(app, app, false);
        await(() -> lastRefreshTime() != 0);

        assertTrue(lastRefreshTime() >= before);
        // The 500 from the first host is requested once and not repeated before the second host is
        // tried.
        assertEquals(1, failing.getRequestCount());
        RecordedRequest fetched = working.takeRequest();
        assertTrue(fetched.getPath(), fetched.getPath().startsWith("/get_domains/v4/?"));
        // The channel and version_code query values come from Depend's getChannel and
        // getAppVersionCode.
        assertEquals("test", fetched.getRequestUrl().queryParameter("channel"));
        assertEquals("1", fetched.getRequestUrl().queryParameter("version_code"));
        String saved = app.getSharedPreferences("tnc_config", Context.MODE_PRIVATE).getString("config", null);
        // What is saved is the data object itself, not the whole response.
        assertEquals("localhost", new JSONObject(saved).getJSONObject("host_map").getString("api.example.test"));

        // A refresh right after a successful fetch should send nothing, because the config has not
        // expired yet.
        TncManager.getInstance(app).refresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, working.getRequestCount());
    }

    @Test
    public void aFailedMessageOrABodyThatIsNoJsonMovesOnToTheNextHost() throws Exception {
        // The failing server is listed twice, once for each kind of bad answer queued below,
        // before the working one.
        hosts = new String[] {hosts[0], hosts[0], hosts[1]};
        failing.enqueue(new MockResponse().setBody("{\"message\":\"fail\",\"data\":{}}"));
        failing.enqueue(new MockResponse().setBody("<html>"));
        working.enqueue(new MockResponse().setBody(SUCCESS));

        EvdaDorConfig.init(app, app, false);
        await(() -> lastRefreshTime() != 0);

        // Both a "fail" message and a body that isn't JSON led on to the next host.
        assertEquals(2, failing.getRequestCount());
        assertEquals(1, working.getRequestCount());
    }

    @Test
    public void aSuccessWithoutDataMovesOnToTheNextHost() throws Exception {
        // A success message without a data object doesn't count as a result.
        failing.enqueue(new MockResponse().setBody("{\"message\":\"success\"}"));
        working.enqueue(new MockResponse().setBody(SUCCESS));

        EvdaDorConfig.init(app, app, false);
        await(() -> lastRefreshTime() != 0);

        assertEquals(1, working.getRequestCount());
    }

    @Test
    public void offWifiInitFetchesNothing() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        EvdaDorConfig.init(app, app, false);
        // The sleep gives any background fetch time to start before the request counts are
        // checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, failing.getRequestCount() + working.getRequestCount());
    }

    @Test
    public void aResumedActivityStartsTheFetchThatABackgroundInitLeftOut() throws Exception {
        hosts = new String[] {hosts[1]};
        working.enqueue(new MockResponse().setBody(SUCCESS));
        // A cached, background importance makes init skip the fetch.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        EvdaDorConfig.init(app, app, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, working.getRequestCount());

        // Resuming an activity should start the fetch that init left out.
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> lastRefreshTime() != 0);
        assertEquals(1, working.getRequestCount());
    }

    @Test
    public void theSavedConfigMovesLaterRequestsToItsHost() throws Exception {
        // A plain HTTP server receives the rewritten request, since only its port appears in the
        // URL.
        MockWebServer plain = new MockWebServer();
        plain.enqueue(new MockResponse().setBody("{}"));
        plain.start();
        try {
            TncConfigHelper.getInstance().init(app, true);
            // The mapping is saved straight into the config handler, without any fetch.
            TncConfigHelper.getInstance().getConfigHandler().save(new JSONObject(SUCCESS).getJSONObject("data"));
            TncManager.getInstance(app);
            String url = "http://api.example.test:" + plain.getPort() + "/moved";
            // The .test name is reserved and does not resolve, so the request can only reach the
            // plain server if its host is rewritten to localhost with the port kept.
            new BasicNetwork(new OkHttpStack()).performRequest(new JsonRequest(0, url, null, null));
            assertEquals("/moved", plain.takeRequest().getPath());
            String other = "http://other.example.test/x";
            // A host that isn't in host_map is returned unchanged.
            assertEquals(other, TncConfigHelper.getInstance().transform(other));
        } finally {
            plain.shutdown();
        }
    }
}
