package app.download.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.model.MediaRequest;
import app.model.PlayerSettingsImpl;
import app.model.ResourceInfo;

import download.model.TaskInfo;
import download.task.FileRecord;

import org.json.JSONObject;
import org.junit.Test;

/** The ad record takes each ad value from the getter the builders fill for it, and gives it back. */
public class DownloadModelTest {
    @Test
    public void recordReadsTheAdValuesTheBuildersSetAndGivesThemBack() {
        MediaRequest ad = new MediaRequest.Builder().setStartTime(42).setDuration(3).setCategory("{\"log\":1}")
                .setReferer("com.example.game").setEncrypted(false).setRetryDelay(7).setSubtitle("1.7")
                .setFilename("http://127.0.0.1/game.apk").setWidth(2).setMimeType("application/ttpatch")
                .setToken("Game").setQuality("http://127.0.0.1/icon.png")
                .setMediaType(new FileRecord("game://open", "http://127.0.0.1/web", null)).build();
        ResourceInfo event = new ResourceInfo.Builder().setUrl("embeded_ad").setTag("feed").setPremium(true).build();
        PlayerSettingsImpl flags = new PlayerSettingsImpl.Builder().setMuted(true).setRetryCount(1).setTimeoutMs(2)
                .setVisible(false).build();

        DownloadModel model = new DownloadModel(ad, event, flags, 9);

        assertEquals(42, model.getId());
        assertEquals(3, model.getExtValue());
        assertEquals("{\"log\":1}", model.getLogExtra());
        assertEquals("com.example.game", model.getPackageName());
        assertFalse(model.isAd());
        assertEquals(7, model.getVersionCode());
        assertEquals("1.7", model.getVersionName());
        assertEquals("http://127.0.0.1/game.apk", model.getDownloadUrl());
        assertEquals("application/ttpatch", model.getMimeType());
        assertEquals("Game", model.getAppName());
        assertEquals("game://open", model.getOpenUrl());
        assertEquals("embeded_ad", model.getEventTag());
        assertEquals("feed", model.getEventRefer());
        assertTrue(model.isV3Event());
        assertTrue(model.isEnableBackDialog());
        assertEquals(1, model.getLinkMode());
        assertEquals(9, model.getDownloadId());

        DownloadModel again = new DownloadModel(model.getTaskInfo(), model.getAdEvent(), model.getDownloadFlags(), 9);
        assertEquals(withoutTimes(model.toJson()).toString(), withoutTimes(again.toJson()).toString());
        TaskInfo view = model.getTaskInfo();
        assertEquals(42, view.getTotalBytes());
        assertEquals("http://127.0.0.1/web", view.getDeepLink().getFilePath());
    }

    private static JSONObject withoutTimes(JSONObject json) {
        json.remove("mTimeStamp");
        json.remove("mRecentDownloadResumeTime");
        return json;
    }
}
