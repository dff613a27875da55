/*
 * Runs the ad download SDK end to end against a loopback MockWebServer that serves a 64 KiB APK.
 * The setup resets the engine, nulls the static instances of three singletons, clears the install
 * queue's fields and FileProvider's cache, and then builds a new DownloadSdk with a permission
 * callback that grants everything. Tests bind an ad to a Recorder with startDownloadTask and press
 * its button with configureTask. They then poll with await, which idles the main looper between
 * sleeps, until listener labels, query results, notifications or files show the expected state.
 * Other tests start DownloadHandlerService directly with open or delete intents, or check the
 * compliance dialog, the install queue and the click event store.
 */
package com.ss.android.downloadlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.model.MediaRequest;
import app.model.PlayerSettingsImpl;
import app.model.ResourceInfo;

import com.ss.android.downloadlib.activity.TTDelegateActivity;
import com.ss.android.downloadlib.addownload.compliance.AppDetailInfoActivity;
import com.ss.android.downloadlib.addownload.compliance.AppInfoCache;
import com.ss.android.downloadlib.clean.AppContextHolder;
import com.ss.android.downloadlib.clean.DownloadClickHandler;
import com.ss.android.socialbase.appdownloader.AppDownloadUtils;
import com.ss.android.socialbase.appdownloader.DownloadHandlerService;
import com.ss.android.socialbase.appdownloader.UnknownSourceInstallQueue;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadConfig;
import com.ss.android.socialbase.downloader.downloader.EngineState;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import download.callback.EmptyDownloadListener;
import download.callback.ErrorListener;
import download.callback.PermissionCallback;
import download.listener.DownloadCallback;
import download.model.AdEvent;
import download.model.DownloadFlags;
import download.model.TaskInfo;
import download.task.DownloadSnapshot;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadSdkJobsTest {
    /**
     * The Robolectric application of the current test; each test gets a new one.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Settings that the SDK reads through AppContextHolder; tests put switches in here before they
     * click.
     */
    private final JSONObject settings = new JSONObject();
    /**
     * Filled with the repeating pattern 0..255 in setUp, so a byte compare catches data written at
     * the wrong offset.
     */
    private final byte[] apk = new byte[64 * 1024];
    private final DownloadConfig config = new DownloadConfig(app);
    private MockWebServer server;
    private DownloadSdk sdk;

    /** The UI listener of one ad: what it heard, in order. */
    static class Recorder extends EmptyDownloadListener {
        /**
         * Labels appended by the callbacks, in order; the list is thread-safe because callbacks
         * can come from download threads while the test thread polls it.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile long totalBytes;
        volatile long downloadedBytes;

        @Override
        public void onPrepare(@NonNull TaskInfo info, @Nullable DownloadFlags flags) {
            events.add("start");
        }

        @Override
        public void onProgressStep(DownloadSnapshot info, int step) {
            events.add("progress");
        }

        @Override
        public void onProgress(DownloadSnapshot info) {
            events.add("failed");
        }

        @Override
        public void onCancel(DownloadSnapshot info) {
            // The byte counts are saved with the "finished" label, so a test can check them after
            // waiting for that label.
            totalBytes = info.totalBytes;
            downloadedBytes = info.downloadedBytes;
            events.add("finished");
        }

        @Override
        public void onRetry(DownloadSnapshot info, int retry) {
            events.add("paused");
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Port 0 lets the system pick a free port on loopback.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        EngineState.reset();
        // Nulling each static "instance" field makes the next getInstance build a new object, so
        // no task or stored event leaks from an earlier test.
        for (Class<?> owner : new Class<?>[]{DownloadSdk.class, DownloadTaskManager.class, ClickEventStore.class}) {
            Field field = owner.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Object queue = UnknownSourceInstallQueue.getInstance();
        // Empties the install queue and resets its flag and timestamps; non-queue fields get false
        // when boolean and 0L otherwise.
        for (String name : new String[]{"installQueue", "installing", "lastInstallTime", "lastResumeTime"}) {
            Field field = queue.getClass().getDeclaredField(name);
            field.setAccessible(true);
            if (name.equals("installQueue")) {
                ((Collection<?>) field.get(queue)).clear();
            } else {
                field.set(queue, field.getType() == boolean.class ? (Object) false : (Object) 0L);
            }
        }
        // Drops FileProvider's static per-authority cache, so it is rebuilt for this test's
        // application.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // The SDK reads its settings from this object on each call, so tests can put keys into it
        // after setup.
        AppContextHolder.setJsonSource(() -> settings);
        sdk = DownloadSdk.getInstance(app);
        sdk.getDownloadStatusListener().setFailureHandler(config)
                .setPermissionCallback(new PermissionCallback() {
                    @Override
                    public void onRequestResult(@NonNull Activity activity, int requestCode, @NonNull String[] permissions,
                                                @NonNull int[] grantResults) {
                    }

                    @Override
                    public void requestPermissions(@NonNull Activity activity, @NonNull String[] permissions, ErrorListener listener) {
                        // Permission requests fail at once, while hasPermission below reports
                        // every permission as granted.
                        listener.onError();
                    }

                    @Override
                    public boolean hasPermission(@NonNull Context context, @NonNull String permission) {
                        return true;
                    }
                });
        DownloadComponentManager.isEmpty();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 10 ms each round, which is
     * roughly ten seconds, then asserts the condition one last time so a timeout fails the test.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.call());
    }

    /** An ad for the APK at path, as the ad SDK describes it: the id, and a package of its own. */
    private MediaRequest ad(long id, String path) {
        // The ad's start time carries the id, its file name is the server URL for the path, and
        // its referer is a package name ending in the id, e.g. "com.example.game102" for id 102.
        return new MediaRequest.Builder().setStartTime(id).setFilename(server.url(path).toString())
                .setReferer("com.example.game" + id).setSubtitle("1.0").build();
    }

    /** Binds the ad to a listener and clicks its download button. */
    private Recorder click(MediaRequest ad) {
        // Binds the ad with an id of 1 and then presses the button once through clickAgain.
        Recorder listener = new Recorder();
        sdk.startDownloadTask(app, 1, listener, ad);
        clickAgain(ad);
        return listener;
    }

    private void clickAgain(MediaRequest ad) {
        // Passes the ad's name and total bytes with the value 2 and default resource and player
        // settings; a second call on a running download pauses it and a third resumes it.
        sdk.configureTask(ad.getName(), ad.getTotalBytes(), 2, new ResourceInfo.Builder().build(),
                new PlayerSettingsImpl.Builder().build());
    }

    /** Serves the APK slowly enough to be caught while it runs, honouring a Range resume. */
    private void serveSlowly() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A resume request carries "bytes=N-"; the characters from index 6 up to the dash
                // give N. For "bytes=4096-" it answers 206 with bytes 4096 to 65535 and
                // "Content-Range: bytes 4096-65535/65536".
                String range = request.getHeader("Range");
                int start = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
                // At 2 KiB per 20 ms the full 64 KiB takes about 32 chunks, roughly 640 ms, which
                // leaves time to pause or stop the download while it runs.
                MockResponse response = new MockResponse().setBody(new Buffer().write(apk, start, apk.length - start))
                        .throttleBody(2 * 1024, 20, TimeUnit.MILLISECONDS);
                return start == 0 ? response : response.setResponseCode(206)
                        .setHeader("Content-Range", "bytes " + start + "-" + (apk.length - 1) + "/" + apk.length);
            }
        });
    }

    private File saved(long id) {
        // Where a finished download for the given id is written: the default download directory,
        // with the file named after the id.
        return new File(AppDownloadUtils.getDefaultDownloadDir(), id + ".apk");
    }

    private DownloadInfo downloaded(long id, String path) throws Exception {
        // Queues one full, unthrottled response, waits for the "finished" label, and then looks
        // the download up by its URL.
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        Recorder listener = click(ad(id, path));
        await(() -> listener.events.contains("finished"));
        return sdk.queryDownloadInfo(server.url(path).toString());
    }

    private void startService(String action, int id) {
        // Runs DownloadHandlerService in-process with the action and the download id in EXTRA_IDS,
        // through create and one start command.
        Robolectric.buildService(DownloadHandlerService.class,
                new Intent(app, DownloadHandlerService.class).setAction(action).putExtra(DownloadHandlerService.EXTRA_IDS, id))
                .create().startCommand(0, 1);
    }

    @Test
    public void clickDownloadsTheApkOnTheEngineAndTellsTheListener() throws Exception {
        // Throttled at 8 KiB per 20 ms, which gives eight chunks, so at least one progress label
        // comes before the end.
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)).throttleBody(8 * 1024, 20, TimeUnit.MILLISECONDS));

        Recorder listener = click(ad(101, "/game.apk"));

        await(() -> listener.events.contains("finished"));
        assertEquals("start", listener.events.get(0));
        assertTrue(listener.events.contains("progress"));
        assertEquals(apk.length, listener.totalBytes);
        assertEquals(apk.length, listener.downloadedBytes);
        // The file on disk must match the served bytes exactly.
        assertTrue(Arrays.equals(apk, Files.readAllBytes(saved(101).toPath())));
    }

    @Test
    public void serverErrorReachesTheListenerAsAFailure() throws Exception {
        // A 404 must produce the "failed" label and never "finished".
        server.enqueue(new MockResponse().setResponseCode(404));

        Recorder listener = click(ad(111, "/missing.apk"));

        await(() -> listener.events.contains("failed"));
        assertFalse(listener.events.contains("finished"));
    }

    @Test
    public void queryByUrlFindsTheDownload() throws Exception {
        DownloadInfo info = downloaded(102, "/query.apk");

        // The test expects status -3 for the finished download, the full size, and the package
        // from the ad's referer; an unknown URL and an empty string both give null.
        assertEquals(-3, info.getStatus());
        assertEquals(apk.length, info.getTotalBytes());
        assertEquals("com.example.game102", info.getPackageName());
        assertNull(sdk.queryDownloadInfo(server.url("/other.apk").toString()));
        assertNull(sdk.queryDownloadInfo(""));
    }

    @Test
    public void clickOnARunningDownloadPausesItAndTheNextResumesIt() throws Exception {
        serveSlowly();
        MediaRequest ad = ad(112, "/pause.apk");
        Recorder listener = click(ad);
        await(() -> listener.events.contains("progress"));
        // Paused once bytes flow: a start that the engine sees within 50 ms of one still in status
        // 0 or 1 only adds listeners (Robolectric's clock stands still), so a pause and resume
        // that early would leave the download where it was.
        String url = server.url("/pause.apk").toString();
        // Waits on the engine's own count of bytes, because a "progress" label alone does not show
        // that bytes have been written.
        await(() -> sdk.queryDownloadInfo(url) != null && sdk.queryDownloadInfo(url).getCurBytes() > 0);

        clickAgain(ad);
        await(() -> listener.events.contains("paused"));
        clickAgain(ad);

        await(() -> listener.events.contains("finished"));
        assertTrue(Arrays.equals(apk, Files.readAllBytes(saved(112).toPath())));
        // Two requests: the first GET and one Range resume after the pause; a fresh download would
        // have sent a third.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void stopAndDeleteRemoveTheDownloads() throws Exception {
        serveSlowly();
        MediaRequest stopped = ad(103, "/stop.apk");
        MediaRequest deleted = ad(104, "/delete.apk");
        Recorder first = click(stopped);
        Recorder second = click(deleted);
        // Both downloads must be running before they are stopped and deleted.
        await(() -> first.events.contains("progress") && second.events.contains("progress"));

        stopAndDelete(stopped, deleted);
        assertFalse(saved(103).exists());
        assertFalse(saved(104).exists());
    }

    @Test
    public void stopAndDeleteRightAfterTheClickRemoveTheDownloads() throws Exception {
        serveSlowly();
        MediaRequest stopped = ad(113, "/stop-now.apk");
        MediaRequest deleted = ad(114, "/delete-now.apk");
        // The same operations issued before any bytes arrive; the files must still be gone.
        click(stopped);
        click(deleted);

        stopAndDelete(stopped, deleted);
        assertFalse(saved(113).exists());
        assertFalse(saved(114).exists());
    }

    /** Stops the first download, deletes the second through its delete intent; waits until both are gone. */
    private void stopAndDelete(MediaRequest stopped, MediaRequest deleted) throws Exception {
        // The flag true stops the first task and false deletes the second; deleting is expected to
        // start DownloadHandlerService with a delete intent.
        sdk.updateTaskState(stopped.getName(), true);
        sdk.updateTaskState(deleted.getName(), false);
        Intent delete = shadowOf(app).getNextStartedService();
        // Skips other started services until one is addressed to DownloadHandlerService.
        while (!DownloadHandlerService.class.getName().equals(delete.getComponent().getClassName())) {
            delete = shadowOf(app).getNextStartedService();
        }
        assertEquals("android.ss.intent.action.DOWNLOAD_DELETE", delete.getAction());
        // Runs that delete intent in-process, then waits until neither download can be found.
        Robolectric.buildService(DownloadHandlerService.class, delete).create().startCommand(0, 1);

        await(() -> sdk.queryDownloadInfo(stopped.getName()) == null && sdk.queryDownloadInfo(deleted.getName()) == null);
    }

    @Test
    public void eachDownloadShowsItsStateInItsNotification() throws Exception {
        serveSlowly();
        MediaRequest paused = ad(115, "/notified.apk");
        click(paused);
        await(() -> sdk.queryDownloadInfo(paused.getName()) != null);
        int pausedId = sdk.queryDownloadInfo(paused.getName()).getId();
        // The pattern accepts only a non-zero percentage, so the notification shows actual
        // progress and not a starting value.
        await(() -> notificationText(pausedId).matches("Downloading [1-9][0-9]*%"));

        clickAgain(paused);
        await(() -> notificationText(pausedId).equals("Paused"));
        Recorder finished = click(ad(116, "/done.apk"));
        await(() -> finished.events.contains("finished"));
        DownloadInfo done = sdk.queryDownloadInfo(server.url("/done.apk").toString());
        await(() -> notificationText(done.getId()).equals("Download finished"));
        // The finished notification opens DownloadHandlerService with ACTION_OPEN and the
        // download's id.
        Intent open = shadowOf(notifications().getNotification(done.getId()).contentIntent).getSavedIntent();
        assertEquals(DownloadHandlerService.ACTION_OPEN, open.getAction());
        assertEquals(done.getId(), open.getIntExtra(DownloadHandlerService.EXTRA_IDS, 0));

        // Stopping the paused download removes its notification.
        sdk.updateTaskState(paused.getName(), true);
        await(() -> notifications().getNotification(pausedId) == null);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String notificationText(int id) {
        Notification notification = notifications().getNotification(id);
        // An empty string when there is no notification, so the conditions in await can call
        // matches and equals before it exists.
        return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void sdkListenerHearsStartProgressAndSuccess() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        // Each callback appends a fixed label; the test expects "start" first, then "progress" and
        // "success", and never "failed".
        sdk.addListener(new DownloadCallback() {
            @Override
            public void onComplete(@NonNull DownloadInfo info, String filename) {
                heard.add("start");
            }

            @Override
            public void onStart(@NonNull DownloadInfo info) {
                heard.add("progress");
            }

            @Override
            public void onPause(@Nullable DownloadInfo info, String filename) {
                heard.add("success");
            }

            @Override
            public void onError(@NonNull DownloadInfo info, BaseException e, String filename) {
                heard.add("failed");
            }

            @Override
            public void onPrepare(@NonNull TaskInfo task, @Nullable DownloadFlags flags, @Nullable AdEvent event) {
            }
        });

        downloaded(117, "/heard.apk");

        await(() -> heard.contains("success"));
        assertEquals("start", heard.get(0));
        assertTrue(heard.contains("progress"));
        assertFalse(heard.contains("failed"));
    }

    @Test
    public void releasedTaskIsReusedForTheNextAd() {
        MediaRequest first = ad(105, "/first.apk");
        // Binds with an id of 7; releasing under that same id keeps the handler registered, while
        // releasing with 0 removes it.
        sdk.startDownloadTask(app, 7, new Recorder(), first);
        DownloadTaskManager manager = DownloadTaskManager.getInstance();
        DownloadClickHandler handler = manager.getDownloadTask(first.getName());

        sdk.releaseTask(first.getName(), 7);
        assertSame(handler, manager.getDownloadTask(first.getName()));
        sdk.releaseTask(first.getName(), 0);
        assertNull(manager.getDownloadTask(first.getName()));

        MediaRequest second = ad(106, "/second.apk");
        sdk.startDownloadTask(app, 7, new Recorder(), second);
        // The next ad bound with 7 gets the same handler object back instead of a new one.
        assertSame(handler, manager.getDownloadTask(second.getName()));
    }

    @Test
    public void notificationClickOpensTheStoreAndSwipeDeletes() throws Exception {
        DownloadInfo info = downloaded(107, "/notify.apk");
        List<String> opened = new ArrayList<>();
        // With a checker installed, opening is handed to it with a market URL built from the
        // package, and no activity is started.
        AppContextHolder.setPermissionChecker((context, url) -> opened.add(url));

        startService(DownloadHandlerService.ACTION_OPEN, info.getId());
        assertEquals(Arrays.asList("market://details?id=com.example.game107"), opened);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The delete action removes both the record and the file.
        startService(DownloadHandlerService.ACTION_DELETE, info.getId());
        await(() -> sdk.queryDownloadInfo(info.getUrl()) == null && !saved(107).exists());
    }

    @Test
    public void notificationClickTheHandlerLeavesInstallsTheApk() throws Exception {
        DownloadInfo info = downloaded(108, "/install.apk");
        // With no checker, opening the notification starts the installer: a VIEW intent with the
        // APK MIME type.
        AppContextHolder.setPermissionChecker(null);

        startService(DownloadHandlerService.ACTION_OPEN, info.getId());

        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(AppDownloadUtils.APK_MIME, installer.getType());
    }

    @Test
    public void finishedApkWaitsInTheInstallQueueUntilTheAppIsInFront() throws Exception {
        // An interval of 0 lets the queued install run as soon as an activity resumes.
        settings.put("install_on_resume_install_interval", 0);
        DownloadInfo info = downloaded(109, "/queued.apk");
        assertNull(shadowOf(app).getNextStartedActivity());

        // An activity brought to the resumed state puts the app in front, which releases the
        // queued install for 109.apk.
        Robolectric.buildActivity(Activity.class).setup();

        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertTrue(installer.getData().toString().endsWith("109.apk"));
    }

    @Test
    public void cleanSpaceCheckAsksTheApkSizeWithAHead() throws Exception {
        // With the three switches on, the SDK first asks for the size with a HEAD request,
        // answered here with only a Content-Length, and then downloads with a GET.
        settings.put("clean_space_switch", 1).put("clean_space_before_download_switch", 1).put("clean_fetch_apk_head_switch", 1);
        server.enqueue(new MockResponse().setHeader("Content-Length", apk.length));
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));

        Recorder listener = click(ad(110, "/head.apk"));

        await(() -> listener.events.contains("finished"));
        RecordedRequest head = server.takeRequest();
        assertEquals("HEAD", head.getMethod());
        assertEquals("/head.apk", head.getPath());
        assertEquals("GET", server.takeRequest().getMethod());
    }

    @Test
    public void complianceDialogAndDetailPageShowTheCachedAppInfo() {
        // Info cached under id 120 lets the dialog and the detail page fill from the cache; the
        // request count checked below shows that nothing was fetched.
        DownloadConfigurator.AppInfoModel info = new DownloadConfigurator.AppInfoModel();
        info.appInfoId = 120;
        info.adId = 120;
        info.appName = "Demo Game";
        info.versionName = "2.1";
        info.developerName = "Demo Studio";
        info.permissions = Arrays.asList(Pair.create("Camera", "Takes photos"));
        AppInfoCache.getInstance().saveInfo(info);
        MediaRequest ad = ad(120, "/compliance.apk");
        sdk.startDownloadTask(app, 1, new Recorder(), ad);

        // Passing 120 and a resource with version 1 leads the SDK to start TTDelegateActivity,
        // which shows the compliance dialog.
        sdk.configureTask(ad.getName(), 120, 2, new ResourceInfo.Builder().setVersion(1).build(),
                new PlayerSettingsImpl.Builder().build());

        Activity host = Robolectric.buildActivity(TTDelegateActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Demo Game", ((TextView) dialog.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals("版本号：2.1", ((TextView) dialog.findViewById(R.id.tv_app_version)).getText().toString());
        // The detail link starts AppDetailInfoActivity, which lists the one cached permission.
        dialog.findViewById(R.id.tv_app_detail).performClick();
        AppDetailInfoActivity page = Robolectric.buildActivity(AppDetailInfoActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        RecyclerView list = page.findViewById(R.id.permission_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, server.getRequestCount());
        // An id with no cached info makes the detail page finish at once.
        assertTrue(Robolectric.buildActivity(AppDetailInfoActivity.class, new Intent(app, AppDetailInfoActivity.class)
                .putExtra("app_info_id", 999L)).setup().get().isFinishing());
    }

    @Test
    public void clickEventStoreFindsASavedEventOfTheSameRequest() {
        ClickEventStore store = ClickEventStore.getInstance();

        // The first event has request id "r1"; the second has none.
        store.saveClickEvent(130, "{\"req_id\":\"r1\"}");
        store.saveClickEvent(131, "{\"other\":1}");

        // An event matches only when its req_id matches; the event without req_id does not match
        // even an identical string.
        assertTrue(store.hasClickEvent(130, "{\"req_id\":\"r1\"}"));
        assertFalse(store.hasClickEvent(130, "{\"req_id\":\"r2\"}"));
        assertFalse(store.hasClickEvent(131, "{\"other\":1}"));
    }
}
