/*
 * Robolectric tests that drive the download engine end to end against a local MockWebServer: each
 * test starts tasks through DownloadTask, polls with await until a listener flag, a manager query
 * or a file check holds, then compares request headers and saved bytes. setUp gives every test a
 * fresh server, a fresh temporary directory, a patterned 200 KiB payload and a restarted
 * EngineState. serveRanges installs a throttled, Range-aware dispatcher so tests can pause, cancel
 * or resume part way through a transfer. Some tests swap the static executors of
 * DownloadComponentManager by reflection or restart the engine with a custom DownloadConfig, and
 * they put the old value back in finally blocks so later tests are not affected.
 */
package com.ss.android.socialbase.downloader.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;

import app.download.sqlite.IDownloadCacheService;
import app.download.sqlite.SqlDownloadCache;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.ResponseCodeException;
import com.ss.android.socialbase.downloader.impls.AidlDownloadServiceProxy;
import com.ss.android.socialbase.downloader.impls.MemoryDownloadCache;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.ss.android.socialbase.downloader.notification.NotificationHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import downloader.aidl.depend.DownloadListener;
import downloader.aidl.depend.DownloadNotificationHandler;
import downloader.network.Connection;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadEngineJobsTest {
    /**
     * Each test gets its own directory, so saved files and ".tp" temp files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Created and started in setUp and shut down in tearDown, so every test sees a request count
     * that starts at zero.
     */
    private MockWebServer server;
    private File dir;
    /**
     * 200 * 1024 = 204800 bytes; with throttling this is large enough that a pause or cancel lands
     * before the transfer ends.
     */
    private final byte[] data = new byte[200 * 1024];


    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Port 0 lets the system pick a free port; tests build URLs through server.url instead of
        // hard-coding one.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        dir = folder.newFolder();
        for (int i = 0; i < data.length; i++) {
            // Fills the buffer with i * 31 truncated to a byte (for example i = 9 gives 279,
            // stored as 23), so the content varies and a resume written at the wrong offset makes
            // Arrays.equals fail.
            data[i] = (byte) (i * 31);
        }
        // Runs before every test, so each one starts from a restarted engine for the test
        // application.
        EngineState.restart(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // Frees the port and ends any throttled response still being streamed.
        server.shutdown();
    }

    /**
     * Polls up to 1000 times with a 10 ms sleep, about ten seconds in all; an exception thrown by
     * the condition, such as a null DownloadInfo, escapes at once instead of being retried.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            // Main-looper tasks, including main-thread listener callbacks, run only when the
            // looper is idled here, so flags set on the main thread would otherwise never change.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks once more after the loop, so a condition that turns true on the last round still
        // passes and a timeout fails with a clear message.
        assertTrue("condition not reached", condition.call());
    }

    /** Serves data slowly, honouring "Range: bytes=N-" with a 206. */
    private void serveRanges() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // "/broken" always answers 500, even when a Range header is present.
                if (request.getPath().equals("/broken")) {
                    return new MockResponse().setResponseCode(500);
                }
                String range = request.getHeader("Range");
                // Skips the six characters of "bytes=" and parses up to the dash, so "bytes=1000-"
                // gives 1000; a missing header means a full download from 0.
                int start = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
                MockResponse response = new MockResponse()
                        .setBody(new Buffer().write(data, start, data.length - start))
                        .throttleBody(4096, 10, TimeUnit.MILLISECONDS);
                // A start of 0 gets a plain 200; any other start gets a 206 whose Content-Range
                // for start 1000 reads "bytes 1000-204799/204800".
                return start == 0 ? response : response.setResponseCode(206)
                        .setHeader("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
            }
        });
    }

    /**
     * Returns the task id from start(), which tests then pass to DownloadHandlerManager; every
     * call saves to "file.bin" in the test directory.
     */
    private int start(String path, DownloadListener listener) {
        return new DownloadTask().setUrl(server.url(path).toString()).setSavePath(dir.getPath())
                .setFilename("file.bin").addMainListener(listener).start();
    }

    private byte[] saved() throws Exception {
        // Throws if the file is missing, so a test also fails when nothing was saved.
        return Files.readAllBytes(new File(dir, "file.bin").toPath());
    }

    @Test
    public void downloadsUrlToFileAndReportsSuccess() throws Exception {
        server.enqueue(new MockResponse().setBody("hello downloader"));
        RecordingListener listener = new RecordingListener();
        start("/file.bin", listener);

        await(() -> listener.success);
        assertEquals("hello downloader", new String(saved()));
    }

    @Test
    public void listenerBoundWhileTheTaskWaitsForAThreadLeavesItToRun() throws Exception {
        server.enqueue(new MockResponse().setBody("queued"));
        // A single thread blocked on the latch keeps the download task queued until the test
        // releases it.
        ExecutorService cpu = Executors.newSingleThreadExecutor();
        CountDownLatch busy = new CountDownLatch(1);
        cpu.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        Field field = DownloadComponentManager.class.getDeclaredField("cpuExecutor");
        field.setAccessible(true);
        // Replaces the static cpuExecutor so the engine schedules the task on the blocked thread.
        field.set(null, cpu);
        try {
            RecordingListener listener = new RecordingListener();
            int id = start("/file.bin", listener);
            // The listener is bound before busy.countDown(), so the binding happens while the task
            // is still waiting for a thread.
            DownloadServiceHolder.getInstance(RuntimeEnvironment.getApplication()).bindMainThreadListener(id, listener);
            busy.countDown();

            await(() -> listener.success);
            assertEquals("queued", new String(saved()));
        } finally {
            // Sets the field back to null and shuts the thread down, so later tests do not share
            // this executor.
            field.set(null, null);
            cpu.shutdown();
        }
    }

    @Test
    public void serverErrorReachesListenerWithItsCode() throws Exception {
        // Enqueued responses are served in order whatever the path, so this 500 answers the
        // "/broken" request.
        server.enqueue(new MockResponse().setResponseCode(500));
        RecordingListener listener = new RecordingListener();
        start("/broken", listener);

        await(() -> listener.error != null);
        // The cast fails the test if the error is any other exception type.
        assertEquals(500, ((ResponseCodeException) listener.error).getResponseCode());
        assertFalse(listener.success);
    }

    @Test
    public void pauseThenResumeContinuesWithRange() throws Exception {
        serveRanges();
        RecordingListener listener = new RecordingListener();
        int id = start("/big", listener);
        DownloadHandlerManager manager = DownloadHandlerManager.getInstance();
        // Waits for the first bytes so the pause falls in the middle of the throttled body.
        await(() -> manager.getDownloadInfo(id).getCurBytes() > 0);

        manager.pauseDownload(id);
        await(() -> listener.paused);
        // Read after the paused callback, so this is the offset the resume request is expected to
        // send.
        long pausedAt = manager.getDownloadInfo(id).getCurBytes();
        manager.retryDownload(id);

        await(() -> listener.success);
        assertTrue(pausedAt > 0 && pausedAt < data.length);
        // Exactly two requests: the first full request and the resume.
        assertEquals(2, server.getRequestCount());
        // Discards the first request so the next takeRequest returns the resume, whose Range must
        // match pausedAt, for example "bytes=40960-".
        server.takeRequest();
        assertEquals("bytes=" + pausedAt + "-", server.takeRequest().getHeader("Range"));
        // Comparing every byte shows that the resumed part was appended at the right offset.
        assertTrue(Arrays.equals(data, saved()));
    }

    @Test
    public void multiProcessDownloadRunsThroughTheServiceBinder() throws Exception {
        serveRanges();
        Application app = RuntimeEnvironment.getApplication();
        // One process hosts both sides, so the service's engine keeps its data in memory, as the
        // download process keeps its own; a cache that forwards to the proxy would call itself.
        EngineState.restart(new DownloadConfig(app) {
            @Override
            public DownloadDao getDownloadDataCache() {
                return new MemoryDownloadCache();
            }

            @Override
            public boolean isServiceStarted() {
                return true;
            }
        });
        ServiceController<IndependentProcessDownloadService> service =
                Robolectric.buildService(IndependentProcessDownloadService.class).create();
        try {
            // Routes bindService for the service's component to its onBind binder, so the engine's
            // binding is served in-process.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, IndependentProcessDownloadService.class), service.get().onBind(new Intent()));
            RecordingListener listener = new RecordingListener();
            int id = start("/big", listener);
            DownloadHandlerManager manager = DownloadHandlerManager.getInstance();
            await(() -> listener.progressed);
            IDownloadStore store = manager.getDownloadHandler(id);
            // Proves the task's handler is the AIDL proxy and already loaded, so control and data
            // go through the binder.
            assertTrue(store instanceof AidlDownloadServiceProxy && store.isLoaded());

            manager.pauseDownload(id);
            // The pause has taken hold once the download thread has let the task go.
            await(() -> manager.getDownloadStatus(id) == -2 && !manager.getDownloadInfo(id).isRunning());
            manager.retryDownload(id);
            await(() -> listener.success);
            assertTrue(Arrays.equals(data, saved()));

            manager.deleteDownload(id);
            // Both the file and the byte count must be cleared; getDownloadInfo must still return
            // a record here, or the condition throws.
            await(() -> !new File(dir, "file.bin").exists() && manager.getDownloadInfo(id).getCurBytes() == 0);
        } finally {
            service.destroy();
            // Restarts with the default config so later tests do not inherit the in-memory cache
            // or the forced service state.
            EngineState.restart(app);
        }
    }

    @Test
    public void fileFailingItsMd5IsFetchedAgainOnRetry() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String range = request.getHeader("Range");
                // Any Range other than "bytes=0-" gets 416, so the retry cannot resume from
                // partial bytes and must fetch from the start.
                if (range != null && !range.equals("bytes=0-")) {
                    return new MockResponse().setResponseCode(416);
                }
                // The first request (sequence 0) gets "bad!" and later ones get "good"; the test
                // expects the first body to fail the MD5 check and the second to pass.
                return new MockResponse().setBody(request.getSequenceNumber() == 0 ? "bad!" : "good");
            }
        });
        RecordingListener listener = new RecordingListener();
        int id = new DownloadTask().setUrl(server.url("/md5").toString()).setSavePath(dir.getPath())
                .setFilename("file.bin").setMd5("755f85c2723bb39381c7379a604160d8").addMainListener(listener).start();
        await(() -> listener.error != null);
        // The test expects error code 1034 for the failed check, and an empty directory, so
        // neither the final nor the temp file is kept.
        assertEquals(1034, listener.error.getErrorCode());
        assertEquals(0, dir.list().length);

        DownloadHandlerManager.getInstance().retryDownload(id);

        await(() -> listener.success);
        assertEquals("good", new String(saved()));
    }

    @Test
    public void cancelStopsAndDeletes() throws Exception {
        serveRanges();
        RecordingListener listener = new RecordingListener();
        int id = start("/big", listener);
        DownloadHandlerManager manager = DownloadHandlerManager.getInstance();
        await(() -> manager.getDownloadInfo(id).getCurBytes() > 0);

        manager.cancelDownload(id);
        // Cancel must fire the canceled callback, drop the record and leave no "file.bin.tp" temp
        // file.
        await(() -> listener.canceled && manager.getDownloadInfo(id) == null
                && !new File(dir, "file.bin.tp").exists());
        assertFalse(listener.success);
    }

    /** A notification handler whose notifications keep the events they were given and the bytes shown at pause. */
    static class NotificationRecorder extends DownloadNotificationHandler {
        /**
         * Thread-safe lists and a volatile field, because notification callbacks write while the
         * test thread reads in await.
         */
        final List<Integer> events = new CopyOnWriteArrayList<>();
        volatile long pausedBytes;

        @Override
        protected NotificationHandler createNotification() {
            return new NotificationHandler(0) {
                @Override
                public void updateProgress(long curBytes, long totalBytes) {
                    // Every progress update adds 4, which the test awaits as proof that progress
                    // was shown.
                    events.add(4);
                }

                @Override
                public void onEvent(int eventId, BaseException e, boolean delayed) {
                    if (eventId == -3) {
                        // Copies the handler's curBytes when event -3 arrives; the test checks it
                        // against the payload length.
                        pausedBytes = curBytes;
                    }
                    events.add(eventId);
                }
            };
        }

        /**
         * Left empty, so chunk updates do nothing in this recorder.
         */
        @Override
        public void onChunkUpdate(DownloadInfo info) {
        }
    }

    @Test
    public void notificationHandlerShowsProgressPauseCancelAndFailure() throws Exception {
        serveRanges();
        NotificationRecorder running = new NotificationRecorder();
        NotificationRecorder failing = new NotificationRecorder();
        int id = new DownloadTask().setUrl(server.url("/big").toString()).setSavePath(dir.getPath()).setFilename("big.bin")
                .setEnableNotify(true).addMainListener(running).start();
        // A second task to "/broken" runs alongside, so one test covers both the running task's
        // events and the failing task's event.
        new DownloadTask().setUrl(server.url("/broken").toString()).setSavePath(dir.getPath()).setFilename("broken.bin")
                .setEnableNotify(true).addMainListener(failing).start();
        await(() -> running.events.contains(4));

        DownloadHandlerManager.getInstance().pauseDownload(id);
        await(() -> running.events.contains(-3));
        // The bytes captured at event -3 must be fewer than the full payload, so the event came
        // before the transfer ended.
        assertTrue(running.pausedBytes < data.length);
        DownloadHandlerManager.getInstance().cancelDownload(id);

        // After cancel the running task's recorder must see -2, and the failing task's recorder
        // must see -1.
        await(() -> running.events.contains(-2) && failing.events.contains(-1));
    }

    @Test
    public void deleteDropsTheRecordAndCancelKeepsTheFileWhenAsked() throws Exception {
        server.enqueue(new MockResponse().setBody("abc"));
        // Two responses for two downloads; the second task starts only after the first succeeds,
        // so each gets its expected body.
        server.enqueue(new MockResponse().setBody("abc"));
        RecordingListener first = new RecordingListener();
        RecordingListener second = new RecordingListener();
        int deleted = start("/deleted", first);
        await(() -> first.success);
        int kept = new DownloadTask().setUrl(server.url("/kept").toString()).setSavePath(dir.getPath())
                .setFilename("kept.bin").addMainListener(second).start();
        await(() -> second.success);

        DownloadServiceHolder holder = DownloadServiceHolder.getInstance(RuntimeEnvironment.getApplication());
        holder.deleteDownload(deleted);
        // With false passed, the test expects the record to go while "kept.bin" stays on disk.
        holder.cancel(kept, false);

        DownloadHandlerManager manager = DownloadHandlerManager.getInstance();
        await(() -> manager.getDownloadInfo(deleted) == null && manager.getDownloadInfo(kept) == null);
        assertFalse(new File(dir, "file.bin").exists());
        assertTrue(new File(dir, "kept.bin").exists());
    }

    @Test
    public void queriesInfoAndStatusByIdAndUrl() throws Exception {
        server.enqueue(new MockResponse().setBody("abc"));
        RecordingListener listener = new RecordingListener();
        int id = start("/q", listener);
        await(() -> listener.success);

        DownloadHandlerManager manager = DownloadHandlerManager.getInstance();
        assertEquals(-3, manager.getDownloadStatus(id));
        // Total bytes equal the length of "abc".
        assertEquals(3, manager.getDownloadInfo(id).getTotalBytes());
        // Looks up by the exact URL string, which must match the single finished task.
        List<DownloadInfo> byUrl = manager.queryDownloadsByUrl(server.url("/q").toString());
        assertEquals(1, byUrl.size());
        assertEquals(id, byUrl.get(0).getId());
    }

    @Test
    public void unfinishedTaskInDatabaseIsRestoredAtStart() throws Exception {
        serveRanges();
        String url = server.url("/big").toString();
        // Seeds the database with an unfinished record (status 4, 1000 of 204800 bytes) and a
        // matching 1000-byte temp file, as an interrupted download would leave.
        DownloadInfo left = new DownloadInfo.Builder(url).savePath(dir.getPath()).name("file.bin").build();
        left.setStatus(4);
        left.setCurBytes(1000);
        left.setTotalBytes(data.length);
        new SqlDownloadCache().updateDownloadInfo(left);
        try (RandomAccessFile temp = new RandomAccessFile(new File(dir, "file.bin.tp"), "rw")) {
            temp.write(data, 0, 1000);
        }

        EngineState.restart(RuntimeEnvironment.getApplication());
        DownloadHandlerManager manager = DownloadHandlerManager.getInstance();
        await(() -> manager.getDownloadInfo(left.getId()) != null);
        // After the restart the engine is expected to report the record with status -2 and the
        // same 1000 bytes.
        assertEquals(-2, manager.getDownloadInfo(left.getId()).getStatus());
        assertEquals(1000, manager.getDownloadInfo(left.getId()).getCurBytes());

        RecordingListener listener = new RecordingListener();
        start("/big", listener);
        await(() -> listener.success);
        // The only request made is the resume, so the first recorded request must carry
        // "bytes=1000-".
        assertEquals("bytes=1000-", server.takeRequest().getHeader("Range"));
        assertTrue(Arrays.equals(data, saved()));
    }

    @Test
    public void downloadStartedBeforeTheRestoreEndsKeepsItsRecord() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        CountDownLatch gate = new CountDownLatch(1);
        ExecutorService db = Executors.newSingleThreadExecutor();
        // Blocks the single database thread for up to ten seconds, so the engine's read-back of
        // stored records waits.
        db.execute(() -> {
            try {
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        Field field = DownloadComponentManager.class.getDeclaredField("dbExecutor");
        field.setAccessible(true);
        // The current pool is saved so finally can put it back.
        Object pool = field.get(null);
        field.set(null, db);
        try {
            // the read-back of the database waits behind the gate until the download has failed
            EngineState.reset();
            DownloadServiceHolder.initialize(new DownloadConfig(RuntimeEnvironment.getApplication()));
            RecordingListener listener = new RecordingListener();
            int id = start("/early", listener);
            await(() -> listener.error != null);
            gate.countDown();
            // Releases the read-back and waits until the cache holds data, so the checks below run
            // after the restore.
            await(() -> DownloadComponentManager.getDownloadDataCache().hasAnyInfo());

            DownloadHandlerManager manager = DownloadHandlerManager.getInstance();
            // The failed download's record must survive the late restore, with status -1 and found
            // by its URL.
            assertEquals(-1, manager.getDownloadInfo(id).getStatus());
            assertEquals(id, manager.queryDownloadsByUrl(server.url("/early").toString()).get(0).getId());
        } finally {
            // Counting down again is harmless if the latch is already zero and ensures the thread
            // ends when the test fails early.
            gate.countDown();
            field.set(null, pool);
            db.shutdown();
        }
    }

    @Test
    public void finishedDownloadIsRestoredAfterRestart() throws Exception {
        server.enqueue(new MockResponse().setBody("kept"));
        RecordingListener listener = new RecordingListener();
        int id = start("/done", listener);
        await(() -> listener.success);

        EngineState.restart(RuntimeEnvironment.getApplication());
        DownloadHandlerManager manager = DownloadHandlerManager.getInstance();
        await(() -> manager.getDownloadInfo(id) != null);
        assertEquals(-3, manager.getDownloadStatus(id));
        // Four bytes, the length of "kept", must come back from storage after the restart.
        assertEquals(4, manager.getDownloadInfo(id).getCurBytes());
        assertEquals(id, manager.queryDownloadsByUrl(server.url("/done").toString()).get(0).getId());
    }

    @Test
    public void connectivityChangeRestartsFailedTasks() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setBody("back online"));
        RecordingListener listener = new RecordingListener();
        start("/flaky", listener);
        await(() -> listener.error != null);

        // The first attempt got 503; this broadcast must make the engine retry, and the queued
        // second response then succeeds.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        await(() -> listener.success);
        assertEquals("back online", new String(saved()));
    }

    @Test
    public void connectivityChangeRestartsEveryFailedTask() throws Exception {
        server.setDispatcher(new Dispatcher() {
            private final CopyOnWriteArrayList<String> failed = new CopyOnWriteArrayList<>();

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The first request of each path fails, the next one succeeds.
                return failed.addIfAbsent(request.getPath())
                        ? new MockResponse().setResponseCode(503) : new MockResponse().setBody("back online");
            }
        });
        RecordingListener first = new RecordingListener();
        RecordingListener second = new RecordingListener();
        new DownloadTask().setUrl(server.url("/a").toString()).setSavePath(dir.getPath()).setFilename("a.bin")
                .addMainListener(first).start();
        new DownloadTask().setUrl(server.url("/b").toString()).setSavePath(dir.getPath()).setFilename("b.bin")
                .addMainListener(second).start();
        await(() -> first.error != null && second.error != null);

        // One broadcast must restart both failed tasks, not just one.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        await(() -> first.success && second.success);
    }

    @Test
    public void headProbeSendsHead() throws Exception {
        // A HEAD response carries no body, but the Content-Length header is still returned as set.
        server.enqueue(new MockResponse().setHeader("Content-Length", "42"));

        // The second argument is null here.
        Connection connection = DownloadComponentManager.executeHeadRequest(server.url("/probe").toString(), null);

        assertEquals(200, connection.getResponseCode());
        assertEquals("42", connection.getResponseHeaderField("Content-Length"));
        // The recorded request method shows that a HEAD, not a GET, was sent.
        assertEquals("HEAD", server.takeRequest().getMethod());
    }

    @Test
    public void sqlCacheServiceBindsAndServesTheCache() throws Exception {
        // setupService creates the service, and its binder is wrapped by the generated AIDL stub
        // as a cache client.
        IBinder binder = Robolectric.setupService(SqlDownloadCacheService.class).onBind(new Intent());
        IDownloadCacheService cache = IDownloadCacheService.Stub.asInterface(binder);
        assertNotNull(cache);
        DownloadInfo info = new DownloadInfo.Builder("http://127.0.0.1/x").savePath(dir.getPath()).name("x").build();

        cache.updateDownloadInfo(info);

        assertEquals("x", cache.findInfoById(info.getId()).getName());
        // An id that was never stored is expected to return null.
        assertNull(cache.findInfoById(info.getId() + 1));
    }
}
