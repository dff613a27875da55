/*
 * Checks that a task's settings are read from its own JSON first and from the global settings
 * provider otherwise: the engine restarts with a provider, a task with its own JSON is cached, and
 * its settings are then obtained by id.
 */
package sdk.download.core.common.base.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadConfig;
import com.ss.android.socialbase.downloader.downloader.EngineState;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadSettingsTest {

    @Test
    public void taskSettingsOverrideGlobalOnesAndFallBackToThem() throws Exception {
        JSONObject global = new JSONObject().put("retry_schedule", 1).put("service_alive", 1);
        EngineState.restart(new DownloadConfig(RuntimeEnvironment.getApplication()).setSettingsProvider(() -> global));
        DownloadInfo info = new DownloadInfo.Builder("http://127.0.0.1/s").savePath("/tmp").name("s")
                .downloadSetting(new JSONObject().put("retry_schedule", 5)).build();
        // obtain gets only the id, so the task is put in the data cache before it.
        DownloadComponentManager.getDownloadDataCache().updateDownloadInfo(info);

        DownloadSettings task = DownloadSettings.obtain(info.getId());

        // The task's 5 wins over the global 1, service_alive exists only globally, and an absent
        // key gives the passed default 7.
        assertEquals(5, task.optInt("retry_schedule"));
        assertTrue(task.optBoolean("service_alive", false));
        assertEquals(7, task.optInt("missing", 7));
        assertEquals(1, DownloadSettings.obtainGlobal().optInt("retry_schedule"));
    }
}
