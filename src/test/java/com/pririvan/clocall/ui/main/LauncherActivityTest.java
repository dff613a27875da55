/*
 * Tests where the launcher sends the user at startup. With no stored user it opens login. A
 * company user with a startup image sees it while a timer runs and then reaches main. Leaving and
 * returning during that image still starts main exactly once. A personal SIP user reaches main and
 * registers. Permissions denied for good lead to a dialog that opens the app's system settings.
 * Each test gets its own host from setUp, stopped in tearDown.
 */
package com.pririvan.clocall.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.pririvan.clocall.R;
import com.pririvan.clocall.TestSupport;
import com.yanzhenjie.permission.bridge.BridgeActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import androidx.lifecycle.LiveData;
import app.lorveno.call.CallClient;
import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.ext.UiExtKtKt;
import com.pririvan.clocall.vo.CompanyUserVO;
import com.pririvan.clocall.vo.UserInfoVO;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import com.pririvan.clocall.ScreenHost;
import com.pririvan.clocall.ui.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /** A 1x1 PNG, as the company's startup image. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        host = ScreenHost.start();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void withoutAUserTheLauncherOpensLogin() throws Exception {
        ScreenHost.grantPermissions();
        // launch returns the first activity shown, which must be the launcher itself.
        Activity launcher = ScreenHost.launch();
        assertTrue(launcher instanceof LauncherActivity);
        ScreenHost.next(LoginActivity.class);
        // The launcher finishes itself once login has started.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aCompanyUserSeesTheCompanyStartupImageThenMain() throws Exception {
        // The only queued response is the PNG, so the launcher's image request is served here.
        MockWebServer images = new MockWebServer();
        images.enqueue(new MockResponse().setBody(new Buffer().write(PNG)));
        UserInfoVO user = new UserInfoVO();
        user.setAuthorization("token");
        user.setCompany(new CompanyUserVO.CompanyVo());
        user.getCompany().setStartup(images.url("/startup.png").toString());
        AppConfig.getInstance().setUserInfo(user);
        ScreenHost.grantPermissions();

        ScreenHost.launch();
        // Waits up to 10 seconds for the image request, which shows the launcher fetched the
        // company's startup URL.
        assertEquals("/startup.png", images.takeRequest(10, TimeUnit.SECONDS).getPath());
        // After 3 seconds of main-looper time nothing has started. One more second starts main, so
        // the image's delay is over 3 seconds and at most 4.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(ScreenHost.app()).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ScreenHost.next(MainActivity.class);
        images.shutdown();
    }

    @Test
    public void aCompanyUserWhoLeavesAndComesBackDuringTheStartupImageGetsMainOnce() throws Exception {
        UserInfoVO user = new UserInfoVO();
        user.setAuthorization("token");
        user.setCompany(new CompanyUserVO.CompanyVo());
        // Unlike the previous test, no server is started for this URL.
        user.getCompany().setStartup("http://127.0.0.1:9/startup.png");
        AppConfig.getInstance().setUserInfo(user);
        ScreenHost.grantPermissions();

        // Creates, starts and resumes the launcher, then pauses, stops, restarts and resumes it,
        // as a user leaving and coming back while the image is shown.
        Robolectric.buildActivity(LauncherActivity.class).setup().pause().stop().restart().start().resume();
        // 4 seconds covers the delay measured in the previous test.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(ScreenHost.app()).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removed the first start, so a second start of main would still be
        // queued here.
        assertNull(shadowOf(ScreenHost.app()).peekNextStartedActivity());
    }

    @Test
    public void aPersonalUserPassesTheAdStandInToMain() throws Exception {
        host.sipUser("alice", "pa");
        ScreenHost.grantPermissions();

        ScreenHost.launch();
        MainActivity main = ScreenHost.next(MainActivity.class);
        LiveData<CallClient.ConnectionState> registered = UiExtKtKt.getCallViewModel(main).getMRegisterState();
        TestSupport.await(() -> registered.getValue() == CallClient.ConnectionState.Connected);
    }

    @Test
    public void permissionsDeniedForGoodShowTheSettingsDialog() throws Exception {
        // Permissions are not granted here, so the launcher asks for them through the permission
        // library's BridgeActivity.
        ScreenHost.launch();
        Activity bridge = ScreenHost.next(BridgeActivity.class);
        String[] asked = shadowOf(bridge).getLastRequestedPermission().requestedPermissions;
        // Every requested permission is answered PERMISSION_DENIED and passed back with the same
        // request code.
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        bridge.onRequestPermissionsResult(shadowOf(bridge).getLastRequestedPermission().requestCode, asked, denied);
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ScreenHost.app().getString(R.string.required_permissions_promo),
                shadowOf(dialog).getMessage().toString());
        // Clears the starts recorded so far, so the next started intent comes from the dialog's
        // button.
        shadowOf(ScreenHost.app()).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(ScreenHost.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }
}
