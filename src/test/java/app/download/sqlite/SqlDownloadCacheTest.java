/*
 * Checks the database-backed download cache that sits behind the engine's shared data cache. Rows
 * saved by updateDownloadInfo are found by id, and a second save of the same info replaces its
 * row. notifyRestore hands back the tasks that have a name and deletes the nameless ones from the
 * store. Each test restarts the engine first and saves its files to a fresh temporary folder.
 */
package app.download.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.EngineState;
import com.ss.android.socialbase.downloader.impls.DefaultDownloadCache;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SqlDownloadCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SqlDownloadCache cache;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Restarted before each test so the cache taken below comes from the engine's current
        // state.
        EngineState.restart(RuntimeEnvironment.getApplication());
        // The data cache is the default one, and it holds the SQL cache under test; either cast
        // fails if the engine hands out other types.
        cache = (SqlDownloadCache) ((DefaultDownloadCache) DownloadComponentManager.getDownloadDataCache()).getDbCache();
        dir = folder.newFolder();
    }

    /**
     * Saves a task with the given url, name, status and progress, always out of 1000 total bytes,
     * and returns it so its id can be looked up.
     */
    private DownloadInfo row(String url, String name, int status, long curBytes) {
        DownloadInfo info = new DownloadInfo.Builder(url).savePath(dir.getPath()).name(name).build();
        info.setStatus(status);
        info.setCurBytes(curBytes);
        info.setTotalBytes(1000);
        cache.updateDownloadInfo(info);
        return info;
    }

    @Test
    public void savedRowIsUpdatedInPlace() {
        DownloadInfo info = row("http://127.0.0.1/a", "a", -2, 10);
        info.setCurBytes(20);

        cache.updateDownloadInfo(info);

        // The same id gives the second progress, 20, not the first, 10.
        assertEquals(20, cache.findInfoById(info.getId()).getCurBytes());
        assertTrue(cache.findInfoById(info.getId()).isNeedSdkMonitor());
    }

    @Test
    public void restoreKeepsNamedTasksAndDropsTheRest() throws Exception {
        DownloadInfo running = row("http://127.0.0.1/run", "run", 4, 100);
        DownloadInfo nameless = row("http://127.0.0.1/none", "", -2, 100);
        DownloadInfo nameless2 = row("http://127.0.0.1/none2", "", -2, 100);
        SparseArray<DownloadInfo> infos = new SparseArray<>();
        CountDownLatch done = new CountDownLatch(1);

        // The test reads infos only after the callback has counted the latch down, within five
        // seconds.
        cache.notifyRestore(infos, new SparseArray<List<DownloadChunk>>(), done::countDown);

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // downloads of earlier tests may still write rows of their own, so the restored set is checked by id
        assertNull(infos.get(nameless.getId()));
        // The task saved with status 4 comes back with status -2, and its 100 bytes of progress
        // are kept.
        assertEquals(-2, infos.get(running.getId()).getStatus());
        assertEquals(100, infos.get(running.getId()).getCurBytes());
        // Both nameless tasks are gone from the store as well, not only left out of the restored
        // set.
        assertNull(cache.findInfoById(nameless.getId()));
        assertNull(cache.findInfoById(nameless2.getId()));
    }
}
