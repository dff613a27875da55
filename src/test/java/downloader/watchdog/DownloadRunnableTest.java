/*
 * Tests single-connection downloads against a MockWebServer that serves its enqueued responses in
 * order. The cases are a 503 retried while retries remain, a 404 treated as final, and a resume
 * whose Range is answered with a full 200 body, which restarts from byte zero. Each test builds
 * its task with task(), waits on a RecordingListener through await, and then checks the saved
 * file, the retry count and the requests the server recorded.
 */
package downloader.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.EngineState;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.ResponseCodeException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import com.ss.android.socialbase.downloader.downloader.RecordingListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadRunnableTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MockWebServer server;
    private File dir;


    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        dir = folder.newFolder();
        EngineState.restart(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            // idle() runs every main-looper task that is already due without moving the clock
            // forward.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.call());
    }

    private DownloadTask task(RecordingListener listener) {
        return new DownloadTask().setUrl(server.url("/f").toString()).setSavePath(dir.getPath())
                .setFilename("f.bin").addMainListener(listener);
    }

    @Test
    public void failedAttemptIsRetriedWhileRetriesAreLeft() throws Exception {
        // The first attempt gets a 503, and only the retry can reach the second response.
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setBody("second try"));
        RecordingListener listener = new RecordingListener();

        task(listener).setRetryCount(1).start();

        await(() -> listener.success);
        // Exactly one onRetry call means the single allowed retry was used, and no more.
        assertEquals(1, listener.retries);
        assertEquals("second try", new String(Files.readAllBytes(new File(dir, "f.bin").toPath())));
    }

    @Test
    public void clientErrorIsFinalEvenWithRetriesLeft() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        RecordingListener listener = new RecordingListener();

        task(listener).setRetryCount(3).start();

        await(() -> listener.error != null);
        assertEquals(404, ((ResponseCodeException) listener.error).getResponseCode());
        assertEquals(0, listener.retries);
        // A request count of one shows that no retry was sent for the 404, although three retries
        // were allowed.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void serverIgnoringTheRangeRestartsFromZero() throws Exception {
        DownloadInfo stored = new DownloadInfo.Builder(server.url("/f").toString()).savePath(dir.getPath())
                .name("f.bin").build();
        stored.setStatus(-2);
        // Five recorded bytes, together with the five-byte temporary file, should make the next
        // start ask for "bytes=5-".
        stored.setCurBytes(5);
        DownloadComponentManager.getDownloadDataCache().updateDownloadInfo(stored);
        Files.write(new File(dir, "f.bin.tp").toPath(), "XXXXX".getBytes());
        // A 200 with no Content-Range ignores the requested range and sends the whole body.
        server.enqueue(new MockResponse().setBody("whole body"));
        RecordingListener listener = new RecordingListener();

        task(listener).start();

        await(() -> listener.success);
        assertEquals("bytes=5-", server.takeRequest().getHeader("Range"));
        // The file holds only the new body, with no leftover prefix from the temporary file, so
        // writing started again at offset zero.
        assertEquals("whole body", new String(Files.readAllBytes(new File(dir, "f.bin").toPath())));
        // The restart from zero is expected to happen within the same attempt, without counting as
        // a retry.
        assertFalse(listener.retries > 0);
    }
}
