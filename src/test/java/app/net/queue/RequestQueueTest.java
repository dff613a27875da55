/*
 * Exercises the JSON request queue and its network layer against a MockWebServer. Responses reach
 * listeners on the main thread, and failing status codes go to the error listener. Timeouts are
 * retried as the retry policy allows, method codes map to HTTP verbs, and a configured host
 * resolver sends the request to an address while keeping the name in the Host header. The resolver
 * and URL interceptor in EvdaDorConfig are static and process-wide, so they are cleared before
 * each test and after it.
 */
package app.net.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.net.error.NetworkException;
import evdador.sdk.tnc.core.request.JsonRequest;
import evdador.tnc.core.EvdaDorConfig;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // A resolver left behind by the host test would redirect every later request.
        EvdaDorConfig.settings = null;
        EvdaDorConfig.setUrlInterceptor(null);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        EvdaDorConfig.settings = null;
        server.shutdown();
    }

    /** Collects what the queue answers, noting that it came on the main thread. */
    private static class Answers {
        /**
         * Answers keyed by request name; written only in the listeners, which run on the main
         * thread while awaitCount idles it.
         */
        final Map<String, NetResponse<JSONObject>> byName = new HashMap<>();

        /**
         * Each listener asserts it is called on the main looper and files the response, success or
         * error, under the given name.
         */
        NetResponse.ResponseListener<JSONObject> listener(final String name) {
            return new NetResponse.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(NetResponse<JSONObject> response) {
                    assertSame(Looper.getMainLooper(), Looper.myLooper());
                    byName.put(name, response);
                }

                @Override
                public void onError(NetResponse<JSONObject> errResponse) {
                    assertSame(Looper.getMainLooper(), Looper.myLooper());
                    byName.put(name, errResponse);
                }
            };
        }

        /**
         * Polls for up to ten seconds, idling the main looper each round so callbacks posted to it
         * run, then fails if the count was not reached.
         */
        void awaitCount(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (byName.size() < count && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(count, byName.size());
        }
    }

    @Test
    public void getAndPostAreAnsweredOnTheMainThreadAndAFailureGoesToTheErrorListener() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body is GBK bytes, so it reads back right only if the charset in the
                // Content-Type header is used to decode it.
                if (request.getPath().equals("/get")) {
                    return new MockResponse().setHeader("Content-Type", "application/json; charset=GBK")
                            .setBody(new Buffer().writeString("{\"name\":\"\u4e2d\u6587\"}", Charset.forName("GBK")));
                }
                if (request.getPath().equals("/post")) {
                    // Echoes the posted JSON inside an object, so the test sees what the queue
                    // sent.
                    return new MockResponse().setBody("{\"echo\":" + request.getBody().readUtf8() + "}");
                }
                // Any other path, /broken here, gets a 500.
                return new MockResponse().setResponseCode(500);
            }
        });
        RequestQueue queue = RequestQueues.createQueue(RuntimeEnvironment.getApplication());
        Answers answers = new Answers();

        // Method code 0 sends GET and 1 sends POST with the JSONObject as body; all three requests
        // are in flight on the queue at once.
        new JsonRequest(0, server.url("/get").toString(), null, answers.listener("get")).build(queue);
        new JsonRequest(1, server.url("/post").toString(), new JSONObject().put("a", 1),
                answers.listener("post")).build(queue);
        new JsonRequest(0, server.url("/broken").toString(), null, answers.listener("broken")).build(queue);
        answers.awaitCount(3);

        assertEquals("\u4e2d\u6587", answers.byName.get("get").data.getString("name"));
        assertEquals(1, answers.byName.get("post").data.getJSONObject("echo").getInt("a"));
        NetResponse<JSONObject> broken = answers.byName.get("broken");
        // The failure reaches onError with no data and with the server's status code in its error.
        assertNull(broken.data);
        assertEquals(500, broken.error.statusCode);
        // The three requests can reach the server in any order, so each is checked by its path.
        for (int i = 0; i < 3; i++) {
            RecordedRequest recorded = server.takeRequest();
            if (recorded.getPath().equals("/post")) {
                assertEquals("POST", recorded.getMethod());
                assertEquals("application/json; charset=utf-8", recorded.getHeader("Content-Type"));
            } else {
                assertEquals("GET", recorded.getMethod());
            }
        }
    }

    private static JsonRequest request(int method, String url, JSONObject params) {
        return new JsonRequest(method, url, params, null);
    }

    @Test
    public void aTimedOutAttemptIsTriedAgainOnlyWhileTheRetryPolicyAllows() throws Exception {
        // BasicNetwork is called directly on the test thread here, without a queue.
        BasicNetwork network = new BasicNetwork(new OkHttpStack());
        String url = server.url("/slow").toString();
        // The headers come after a second, well past the 200 ms timeout, so an attempt that gets
        // this response times out.
        MockResponse late = new MockResponse().setBody("{}").setHeadersDelay(1, TimeUnit.SECONDS);

        server.enqueue(late);
        server.enqueue(new MockResponse().setBody("{\"second\":true}"));
        JsonRequest once = request(0, url, null);
        // With one retry, the first attempt takes the late response and times out, and the second
        // gets the next queued one.
        once.setRetryPolicy(new RetryPolicy().setTimeout(200).setMaxRetry(1));
        assertEquals("{\"second\":true}", new String(network.performRequest(once).data, "UTF-8"));

        server.enqueue(late);
        JsonRequest never = request(0, url, null);
        // With no retries, the timeout surfaces as a NetworkException whose status code is -1,
        // since no response came.
        never.setRetryPolicy(new RetryPolicy().setTimeout(200).setMaxRetry(0));
        NetworkException e = assertThrows(NetworkException.class, () -> network.performRequest(never));
        assertEquals(-1, e.statusCode);
        // The first request made two attempts and the second made one.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void methodCodesGoOutAsTheirVerbs() throws Exception {
        BasicNetwork network = new BasicNetwork(new OkHttpStack());
        String url = server.url("/m").toString();
        JSONObject body = new JSONObject().put("k", "v");
        // These are parallel arrays: codes 2, 3, 4 and 7 give PUT, DELETE, HEAD and PATCH, and -1
        // gives POST with a body and GET without one.
        int[] codes = {2, 3, 4, 7, -1, -1};
        JSONObject[] params = {body, null, null, body, body, null};
        String[] verbs = {"PUT", "DELETE", "HEAD", "PATCH", "POST", "GET"};
        for (int i = 0; i < codes.length; i++) {
            // mockwebserver would write a body even after HEAD
            server.enqueue(codes[i] == 4 ? new MockResponse() : new MockResponse().setBody("{}"));
            byte[] data = network.performRequest(request(codes[i], url, params[i])).data;
            RecordedRequest recorded = server.takeRequest();
            assertEquals(verbs[i], recorded.getMethod());
            // The body sent is the JSON params, or empty when there are none.
            assertEquals(params[i] == null ? "" : body.toString(), recorded.getBody().readUtf8());
            // The "{}" reply is two bytes long, and a HEAD reply has none.
            assertEquals(codes[i] == 4 ? 0 : 2, data.length);
        }
        // An unknown method code such as 9 throws instead of sending.
        assertThrows(IllegalStateException.class, () -> network.performRequest(request(9, url, null)));
    }

    @Test
    public void aResolvedHostIsCalledByAddressWithItsNameInTheHostHeader() throws Exception {
        // The numeric address of the server's host, which the resolver returns for the made-up
        // name.
        final String address = InetAddress.getByName(server.getHostName()).getHostAddress();
        EvdaDorConfig.settings = new HostResolver() {
            @Override
            public String resolve(String host) {
                // Only the test host is resolved; every other host gets null.
                return "tnc.example.test".equals(host) ? address : null;
            }
        };
        server.enqueue(new MockResponse().setBody("{}"));
        JsonRequest request = request(0, "http://tnc.example.test:" + server.getPort() + "/r", null);
        // The request reaches the mock server, so the connection went to the resolved address on
        // the port from the URL.
        new BasicNetwork(new OkHttpStack()).performRequest(request);
        RecordedRequest recorded = server.takeRequest();
        assertEquals("/r", recorded.getPath());
        // The original name is kept in the Host header.
        assertEquals("tnc.example.test", recorded.getHeader("Host"));
    }
}
