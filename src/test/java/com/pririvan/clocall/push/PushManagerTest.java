/*
 * Runs the app inside ScreenHost, which supplies a company stub and a call server, and checks push
 * handling end to end. It checks that the token PushManager obtains is published on
 * DmClientViewMode's push-token LiveData and sent with the company login. It checks that each
 * vendor's push delivery makes the app register with the call server, so an incoming invite
 * reaches the view model. It checks that the vendor is picked by installed push-service packages
 * and then by Build.BRAND, and it covers MainActivity's notification-listener prompt. The view
 * model comes from the App-wide provider, so the tests read the same instance the app writes.
 */
package com.pririvan.clocall.push;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.pririvan.clocall.App;
import com.pririvan.clocall.R;
import com.pririvan.clocall.ScreenHost;
import com.pririvan.clocall.TestSupport;
import com.pririvan.clocall.config.ApiUrls;
import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.http.HttpUtils;
import com.pririvan.clocall.ui.login.LoginActivity;
import com.pririvan.clocall.ui.login.ModifyPwsActivity;
import com.pririvan.clocall.ui.main.MainActivity;
import com.pririvan.clocall.util.JsonUtils;
import com.pririvan.clocall.viewmode.DmClientViewMode;
import com.pririvan.clocall.vo.CompanyUserVO;
import com.pririvan.clocall.vo.PushTokenVO;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import app.lorveno.call.CallClient.ConnectionState;
import app.lorveno.call.VertoPeer;
import app.lorveno.socket.WebSocketManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push registration from the app's start, push messages as each vendor's SDK delivers them, and the
 * notification-listener check on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
    private ScreenHost host;
    private DmClientViewMode viewMode;

    @Before
    public void setUp() throws Exception {
        host = ScreenHost.start();
        ScreenHost.grantPermissions();
        viewMode = App.instance().getAppViewModelProvider().get(DmClientViewMode.class);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Waits until the LiveData holds a value of the requested type, skipping earlier values from
     * another vendor, then requires that value to carry a token.
     */
    private PushTokenVO pushToken(String type) throws Exception {
        TestSupport.await(() -> viewMode.getMPushToken().getValue() != null
                && type.equals(viewMode.getMPushToken().getValue().getType()));
        assertNotNull(viewMode.getMPushToken().getValue().getToken());
        return viewMode.getMPushToken().getValue();
    }

    @Test
    public void theLaunchersRegistrationTokenGoesWithTheCompanyLogin() throws Exception {
        // A first-login user, so pressing login leads to ModifyPwsActivity with the session token
        // as an intent extra.
        host.company.addUser("100", "zhang", "first1", "Zhang", "8001", "Sales", true);
        ScreenHost.launch();
        LoginActivity login = ScreenHost.next(LoginActivity.class);
        ((ViewPager) login.findViewById(R.id.view_pager)).setCurrentItem(0);
        ViewGroup form = (ViewGroup) login.getSupportFragmentManager().getFragments().get(0).requireView();
        ((EditText) ((ViewGroup) form.findViewById(R.id.company_number_et)).getChildAt(0)).setText("100");
        ((EditText) ((ViewGroup) form.findViewById(R.id.account_et)).getChildAt(0)).setText("zhang");
        ((EditText) ((ViewGroup) form.findViewById(R.id.pws_et)).getChildAt(0)).setText("first1");
        form.findViewById(R.id.btn_login).performClick();

        String token = ScreenHost.next(ModifyPwsActivity.class).getIntent().getStringExtra("token");
        // User info read back from the stub with that token shows what the login sent. On the
        // default test device the push token and provider are those published for
        // PUSH_TYPE_XIAOMI.
        CompanyUserVO user = JsonUtils.parseObject(JsonUtils.parseResult(HttpUtils.postBuilder()
                .url(ApiUrls.getUserInfoUrl()).token(token).execute()).getData(), CompanyUserVO.class);
        assertEquals(pushToken(PushManager.PUSH_TYPE_XIAOMI).getToken(), user.getCurrentPushToken());
        assertEquals(PushManager.PUSH_TYPE_XIAOMI, user.getCurrentPushProvider());
    }

    @Test
    public void eachVendorsPushMessageRegistersWithTheCallServerSoTheCallArrives() throws Exception {
        host.sipUser("alice", "pa");
        host.calls.addAccount("bob", "pb");
        VertoPeer bob = new VertoPeer(host.calls.getUrl(), "bob", "pb");

        // A broadcast shaped as the Xiaomi SDK delivers it: the MESSAGE_ARRIVED action with a
        // MiPushMessage payload, addressed to the app's package so its receiver gets it. Only
        // after that push does the state become Connected.
        ScreenHost.app().sendBroadcast(new Intent("com.xiaomi.mipush.MESSAGE_ARRIVED")
                .setPackage(ScreenHost.app().getPackageName()).putExtra("mipush_payload", new MiPushMessage("call")));
        TestSupport.await(() -> viewMode.getMRegisterState().getValue() == ConnectionState.Connected);
        // An invite reaches alice only once she is registered, and the caller's name then shows on
        // the view model. The bye ends the call before logout.
        bob.call("verto.invite", "in-1", "alice");
        TestSupport.await(() -> "bob".equals(viewMode.getMCaller().getValue()));
        bob.call("verto.bye", "in-1", null);
        bob.close();

        // Logging out and waiting for the socket to close means the next Connected state comes
        // from the Huawei push, not from a leftover connection.
        viewMode.logout();
        TestSupport.await(() -> !WebSocketManager.isConnected());
        // A Huawei push arrives as a service start carrying the MESSAGING_EVENT action and the
        // hms_message extra. Building and starting the service runs onStartCommand directly.
        Robolectric.buildService(HuaweiPushReceiver.class, new Intent("com.huawei.push.action.MESSAGING_EVENT")
                .putExtra("hms_message", "call")).create().startCommand(0, 1);
        TestSupport.await(() -> viewMode.getMRegisterState().getValue() == ConnectionState.Connected);
    }

    @Test
    public void aFailedXiaomiRegistrationStillHandsOnAPushTypeWithoutAToken() throws Exception {
        // A register command result delivered as a RECEIVE_MESSAGE broadcast. The assertions show
        // the Xiaomi push type is still published, with a null token.
        ScreenHost.app().sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE")
                .setPackage(ScreenHost.app().getPackageName()).putExtra("mipush_payload",
                        new MiPushCommandMessage("register", Collections.singletonList("id"), 70000001L)));
        TestSupport.await(() -> viewMode.getMPushToken().getValue() != null);
        assertEquals(PushManager.PUSH_TYPE_XIAOMI, viewMode.getMPushToken().getValue().getType());
        assertNull(viewMode.getMPushToken().getValue().getToken());
    }

    /** A fresh app start: the push manager probes the device again. */
    private static void registerOnANewStart() {
        // Clearing the static instance makes getInstance build a new PushManager, which probes
        // installed packages and the brand again instead of keeping its earlier choice.
        ReflectionHelpers.setStaticField(PushManager.class, "instance", null);
        PushManager.getInstance().registerPush();
    }

    private static void installPushService(String packageName) {
        // A bare package record is enough for PushManager's check, which goes by package name
        // alone.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(ScreenHost.app().getPackageManager()).installPackage(info);
    }

    @Test
    public void oppoThenVivoAreChosenWhereTheirPushServiceIsInstalledThenTheBrand() throws Exception {
        // With only the vivo service installed, the vivo type is chosen. Adding the OPPO service
        // makes OPPO win while vivo is still installed, and the two tokens differ.
        installPushService("com.vivo.pushservice");
        registerOnANewStart();
        String vivo = pushToken(PushManager.PUSH_TYPE_VIVO).getToken();

        installPushService("com.heytap.mcs");
        registerOnANewStart();
        assertFalse(vivo.equals(pushToken(PushManager.PUSH_TYPE_OPPO).getToken()));

        shadowOf(ScreenHost.app().getPackageManager()).removePackage("com.heytap.mcs");
        shadowOf(ScreenHost.app().getPackageManager()).removePackage("com.vivo.pushservice");
        // With both services removed, a HONOR brand selects Huawei. Huawei registers by starting
        // HuaweiPushReceiver, which the test runs itself so that the token is published.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "HONOR");
        registerOnANewStart();
        Intent hms = shadowOf(ScreenHost.app()).getNextStartedService();
        assertEquals(HuaweiPushReceiver.class.getName(), hms.getComponent().getClassName());
        Robolectric.buildService(HuaweiPushReceiver.class, hms).create().startCommand(0, 1);
        pushToken(PushManager.PUSH_TYPE_HUAWEI);
    }

    @Test
    public void mainAsksForNotificationAccessUntilToldNotTo() throws Exception {
        host.sipUser("alice", "pa");
        // With a user signed in, setting up MainActivity shows the notification-access dialog
        // without any further call.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.required_permissions_notify), shadowOf(dialog).getMessage().toString());
        // The positive button opens the system's notification-listener settings screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(ScreenHost.app()).getNextStartedActivity().getAction());

        // Resetting clears the latest dialog, so a later null means no dialog was shown at all.
        ShadowAlertDialog.reset();
        PushManager.getInstance().checkNotificationListener(main);
        // The negative button records in AppConfig not to ask again, so the next check shows no
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(AppConfig.getInstance().isReadNotifyPermissions());
        ShadowAlertDialog.reset();
        PushManager.getInstance().checkNotificationListener(main);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
