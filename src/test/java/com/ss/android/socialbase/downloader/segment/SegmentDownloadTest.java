/*
 * Runs the downloader against a local MockWebServer that serves a 200 KiB byte pattern with Range
 * support. The tests cover segment mode, where several connections fill one file; a broken
 * connection that is taken over or reconnected; resuming from persisted segments or chunks after a
 * pause and engine restart; a server that ignores Range; a failing segment; cancel; and stale
 * persisted segments. Each test sets a dispatcher through serve, starts a task with start or
 * startChunked, and polls a RecordingListener with await. It then compares the saved file with
 * data and checks the Range headers the server recorded. EngineState.restart runs before every
 * test, and a mid-test restart acts as a new process.
 */
package com.ss.android.socialbase.downloader.segment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadHandlerManager;
import com.ss.android.socialbase.downloader.downloader.EngineState;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.ResponseCodeException;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import com.ss.android.socialbase.downloader.downloader.RecordingListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class SegmentDownloadTest {
    /** The middle one of the three segments of the 200 KiB file. */
    private static final String MIDDLE = "bytes=68266-136531";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MockWebServer server;
    private File dir;
    /**
     * 200 * 1024 = 204800 bytes, so the last valid offset is 204799.
     */
    private final byte[] data = new byte[200 * 1024];


    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Port 0 lets the system pick a free port, and binding to the loopback address keeps
        // server.url on 127.0.0.1.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        dir = folder.newFolder();
        for (int i = 0; i < data.length; i++) {
            // Adding the 256-byte block index to i * 31 makes the same position in different
            // blocks hold different values, so bytes written at a wrong offset are likely to fail
            // assertArrayEquals.
            data[i] = (byte) (i * 31 + i / 256);
        }
        // Downloads, database rows and settings from an earlier test must not be visible to this
        // one.
        EngineState.restart(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls for up to 1000 rounds of about 10 ms each, roughly ten seconds of sleeping in
        // total.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            // the writer reports progress at most every 100 ms of the (paused) clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real sleep gives the engine's worker threads time to run between checks of the
            // main looper.
            Thread.sleep(10);
        }
        // A last check after the loop makes a timeout fail with a message instead of passing
        // silently.
        assertTrue("condition not reached", condition.call());
    }

    /** A 206 with the bytes of "Range: bytes=a-b" or "bytes=a-". */
    private MockResponse range(RecordedRequest request) {
        // substring(6) drops "bytes=", and the limit of -1 keeps the trailing empty string of an
        // open range, so bounds always has two entries. For example, "bytes=0-" gives ["0", ""],
        // and end becomes 204799.
        String[] bounds = request.getHeader("Range").substring(6).split("-", -1);
        int start = Integer.parseInt(bounds[0]);
        int end = bounds[1].isEmpty() ? data.length - 1 : Integer.parseInt(bounds[1]);
        // The total in Content-Range is the full file length, whatever part is returned.
        return new MockResponse().setResponseCode(206)
                .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + data.length)
                .setBody(new Buffer().write(data, start, end - start + 1));
    }

    private void serve(Function<RecordedRequest, MockResponse> answer) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // MockWebServer calls dispatch on its own threads, so any state the answer
                // function touches has to be thread-safe, as the AtomicBoolean below is.
                return answer.apply(request);
            }
        });
    }

    /** Segment mode on: the task allows it (the default) and its calculator gives three connections. */
    private int start(RecordingListener listener, int retries) {
        // start() returns the download id, which the tests use to look up, pause or cancel the
        // task.
        return new DownloadTask().setUrl(server.url("/big").toString()).setSavePath(dir.getPath())
                .setFilename("file.bin").setRetryCount(retries).setChunkCountCalculator(length -> 3)
                .addMainListener(listener).start();
    }

    private List<RecordedRequest> requests() throws Exception {
        List<RecordedRequest> requests = new ArrayList<>();
        // Each takeRequest removes the request it returns, and a 10 ms poll that returns null ends
        // the loop. A later call therefore sees only requests made since this one, and a request
        // still in flight after the poll is left out.
        for (RecordedRequest r; (r = server.takeRequest(10, TimeUnit.MILLISECONDS)) != null; ) {
            requests.add(r);
        }
        return requests;
    }

    private byte[] saved() throws Exception {
        return Files.readAllBytes(new File(dir, "file.bin").toPath());
    }

    @Test
    public void segmentModeReadsOverSeveralConnectionsIntoOneFile() throws Exception {
        // Throttling keeps each connection open long enough for the segments' readers to overlap
        // in time.
        serve(r -> range(r).throttleBody(16 * 1024, 10, TimeUnit.MILLISECONDS));
        RecordingListener listener = new RecordingListener();
        start(listener, 0);
        await(() -> listener.success);

        assertArrayEquals(data, saved());
        List<RecordedRequest> requests = requests();
        // The first request uses an open range, and the segment requests follow it with bounded
        // ranges and a Thread-Index header.
        assertEquals("bytes=0-", requests.get(0).getHeader("Range"));
        Set<String> ranges = new HashSet<>();
        Set<String> threads = new HashSet<>();
        for (RecordedRequest request : requests.subList(1, requests.size())) {
            ranges.add(request.getHeader("Range"));
            threads.add(request.getHeader("Thread-Index"));
        }
        assertEquals(new HashSet<>(Arrays.asList("bytes=0-68265", MIDDLE, "bytes=136532-204799")), ranges);
        // More than one distinct Thread-Index value means the segments were read by different
        // connections.
        assertTrue("more than one connection: " + threads, threads.size() > 1);
    }

    /** The middle segment's first connection breaks halfway; returns it and the one that read on. */
    private RecordedRequest[] breakMiddleOnce(int retries) throws Exception {
        AtomicBoolean broken = new AtomicBoolean();
        // getAndSet returns false only for the first middle-segment request, so only that one
        // request is broken and every later one is served in full.
        serve(r -> MIDDLE.equals(r.getHeader("Range")) && !broken.getAndSet(true)
                ? range(r).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) : range(r));
        RecordingListener listener = new RecordingListener();
        start(listener, retries);
        await(() -> listener.success);

        assertArrayEquals(data, saved());
        RecordedRequest[] pair = new RecordedRequest[2];
        for (RecordedRequest request : requests()) {
            String range = request.getHeader("Range");
            if (MIDDLE.equals(range)) {
                pair[0] = request;
            } else if (range.endsWith("-136531")) {
                // goes on from where the written data of the middle segment ends
                long from = Long.parseLong(range.substring(6, range.indexOf('-')));
                // A start above 68266 shows that some bytes were kept before the break, and a
                // start of at most 136531 leaves at least one byte to read.
                assertTrue(from > 68266 && from <= 136531);
                pair[1] = request;
            }
        }
        assertNotNull(pair[1]);
        return pair;
    }

    @Test
    public void failedConnectionIsTakenOverByAnotherReader() throws Exception {
        RecordedRequest[] pair = breakMiddleOnce(0);
        // With no retries left, a reader with a different Thread-Index is expected to finish the
        // broken segment.
        assertNotEquals(pair[0].getHeader("Thread-Index"), pair[1].getHeader("Thread-Index"));
    }

    @Test
    public void readerWithRetriesLeftReconnectsItself() throws Exception {
        RecordedRequest[] pair = breakMiddleOnce(1);
        // With one retry left, the reader that failed is expected to reconnect under its own
        // Thread-Index.
        assertEquals(pair[0].getHeader("Thread-Index"), pair[1].getHeader("Thread-Index"));
    }

    @Test
    public void stoppedSegmentDownloadResumesFromPersistedSegments() throws Exception {
        // At 512 bytes per 10 ms, a 68266-byte segment takes about 134 steps, or more than a
        // second, so the pause lands partway through.
        serve(r -> range(r).throttleBody(512, 10, TimeUnit.MILLISECONDS));
        RecordingListener listener = new RecordingListener();
        int id = start(listener, 0);
        await(() -> DownloadHandlerManager.getInstance().getDownloadInfo(id).getCurBytes() > 0);
        DownloadHandlerManager.getInstance().pauseDownload(id);
        await(() -> listener.paused);
        // Requests up to this count belong to the first run, so the sublist starting at before
        // holds only the resumed ones.
        int before = server.getRequestCount();

        // a new process: the segments come back from the database
        EngineState.restart(RuntimeEnvironment.getApplication());
        List<Segment2> persisted = DownloadComponentManager.getDownloadDataCache().getSegmentList(id);
        assertEquals(3, persisted.size());
        Set<String> expected = new HashSet<>();
        boolean progressed = false;
        for (Segment2 segment : persisted) {
            // At least one segment must have advanced, or the resume would look the same as a
            // fresh start.
            progressed |= segment.getCurrentOffset() > segment.getStartOffset();
            // A segment whose current offset is past its end is complete and should get no
            // request. For example, a segment running from 0 to 68265 with its current offset at
            // 68266 is left out.
            if (segment.getCurrentOffset() <= segment.getEndOffset()) {
                expected.add("bytes=" + segment.getCurrentOffset() + "-" + segment.getEndOffset());
            }
        }
        assertTrue(progressed);

        RecordingListener resumed = new RecordingListener();
        // A new task for the same URL, path and name is expected to pick up the stored segments.
        start(resumed, 0);
        await(() -> resumed.success);
        assertArrayEquals(data, saved());
        List<RecordedRequest> requests = requests();
        Set<String> ranges = new HashSet<>();
        for (RecordedRequest request : requests.subList(before, requests.size())) {
            ranges.add(request.getHeader("Range"));
        }
        // Equal sets mean the resume asked only for the unread tails, with no fresh open-range
        // request from 0.
        assertEquals(expected, ranges);
    }

    /** The Range of each stored chunk not yet read to its end, from the chunk's own offset. */
    private static Set<String> rangesLeft(int id) {
        List<DownloadChunk> chunks = DownloadComponentManager.getDownloadDataCache().getChunks(id);
        assertEquals(3, chunks.size());
        Set<String> ranges = new HashSet<>();
        for (DownloadChunk chunk : chunks) {
            if (chunk.getCurOffset() <= chunk.getEndOffset()) {
                ranges.add("bytes=" + chunk.getCurOffset() + "-" + chunk.getEndOffset());
            }
        }
        return ranges;
    }

    private static Set<String> ranges(List<RecordedRequest> requests) {
        Set<String> ranges = new HashSet<>();
        for (RecordedRequest request : requests) {
            ranges.add(request.getHeader("Range"));
        }
        return ranges;
    }

    /** Chunk mode: segment mode off and the task's calculator gives three chunks. */
    private int startChunked(RecordingListener listener) {
        // setAllowParallel(false) turns off segment mode, so the same three-way split is handled
        // as chunks instead.
        return new DownloadTask().setUrl(server.url("/big").toString()).setSavePath(dir.getPath())
                .setFilename("file.bin").setAllowParallel(false).setChunkCountCalculator(length -> 3)
                .addMainListener(listener).start();
    }

    @Test
    public void chunkModeReadsEachChunkOverItsRangeAndResumesEachFromItsOffset() throws Exception {
        serve(r -> range(r).throttleBody(512, 10, TimeUnit.MILLISECONDS));
        RecordingListener listener = new RecordingListener();
        int id = startChunked(listener);
        DownloadHandlerManager manager = DownloadHandlerManager.getInstance();
        // every chunk has its connection before the pause
        await(() -> server.getRequestCount() == 3 && manager.getDownloadInfo(id).getCurBytes() > 0);
        manager.pauseDownload(id);
        await(() -> listener.paused);
        // In chunk mode the first chunk is read with the open range "bytes=0-", while the other
        // two use bounded ranges.
        assertEquals(new HashSet<>(Arrays.asList("bytes=0-", MIDDLE, "bytes=136532-204799")), ranges(requests()));
        Set<String> left = rangesLeft(id);
        // At least one chunk has moved past its starting offset, so the remaining ranges differ
        // from the original split.
        assertNotEquals(new HashSet<>(Arrays.asList("bytes=0-68265", MIDDLE, "bytes=136532-204799")), left);

        // The flag is cleared so that the next await waits for the second pause rather than the
        // first.
        listener.paused = false;
        manager.retryDownload(id);
        // The retry should send exactly one request per unfinished chunk, on top of the three
        // earlier ones.
        await(() -> server.getRequestCount() == 3 + left.size());
        manager.pauseDownload(id);
        await(() -> listener.paused);
        // The earlier requests() call already removed the first three requests, so only the
        // retry's requests remain here.
        assertEquals(left, ranges(requests()));

        // a new process: the chunks come back from the database
        EngineState.restart(RuntimeEnvironment.getApplication());
        // This is read again after the restart, because the chunks may have moved on after the
        // retry, so left can be out of date.
        Set<String> stored = rangesLeft(id);
        RecordingListener resumed = new RecordingListener();
        startChunked(resumed);
        await(() -> resumed.success);
        assertArrayEquals(data, saved());
        assertEquals(stored, ranges(requests()));
    }

    @Test
    public void serverAnsweringRangeWithWholeFileGetsOneConnection() throws Exception {
        // A plain 200 with the whole body and no Content-Range ignores any Range the client sends.
        serve(r -> new MockResponse().setBody(new Buffer().write(data)));
        RecordingListener listener = new RecordingListener();
        start(listener, 0);
        await(() -> listener.success);

        assertArrayEquals(data, saved());
        // The test expects that an answer which isn't partial leads to no further segment
        // connections.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void segmentNoConnectionCanReadFailsWithItsError() throws Exception {
        // No retries are allowed, and the middle segment always gets a 503.
        serve(r -> MIDDLE.equals(r.getHeader("Range")) ? new MockResponse().setResponseCode(503) : range(r));
        RecordingListener listener = new RecordingListener();
        start(listener, 0);
        await(() -> listener.error != null);

        // The cast fails the test if the reported error is of any other type.
        assertEquals(503, ((ResponseCodeException) listener.error).getResponseCode());
    }

    @Test
    public void cancelStopsSegmentDownloadAndDropsFileAndSegments() throws Exception {
        serve(r -> range(r).throttleBody(512, 10, TimeUnit.MILLISECONDS));
        RecordingListener listener = new RecordingListener();
        int id = start(listener, 0);
        DownloadHandlerManager manager = DownloadHandlerManager.getInstance();
        await(() -> manager.getDownloadInfo(id).getCurBytes() > 0);

        manager.cancelDownload(id);
        // the listener hears of the cancel at once; the writer may still save progress until it stops
        await(() -> {
            List<Segment2> segments = DownloadComponentManager.getDownloadDataCache().getSegmentList(id);
            // The temporary file is the file name with ".tp" appended. Either a null or an empty
            // segment list counts as removed.
            return listener.canceled && !new File(dir, "file.bin.tp").exists() && (segments == null || segments.isEmpty());
        });
    }

    @Test
    public void persistedSegmentsNotCoveringTheFileAreSplitAgain() throws Exception {
        serve(this::range);
        // The DownloadInfo is built only for its id, which the test expects to match the task
        // started below with the same URL, path and name.
        DownloadInfo info = new DownloadInfo.Builder(server.url("/big").toString()).savePath(dir.getPath())
                .name("file.bin").build();
        Map<Long, Segment2> stale = new HashMap<>();
        // The stored segment covers only bytes 0 to 999 of the 204800-byte file.
        stale.put(0L, new Segment2(0, 999));
        DownloadComponentManager.getDownloadDataCache().saveSegments(info.getId(), stale);
        // A 1000-byte temporary file matches the stale segment, so the file alone doesn't reveal
        // the mismatch.
        Files.write(new File(dir, "file.bin.tp").toPath(), new byte[1000]);

        RecordingListener listener = new RecordingListener();
        start(listener, 0);
        await(() -> listener.success);
        // A complete, correct file shows that the engine split the whole length again rather than
        // relying on the single short segment.
        assertArrayEquals(data, saved());
    }
}
