/*
 * Checks logout for a company user whose call-server account is provisioned by the company server.
 * The test logs in through the company API, stores the token and launches into main, then waits
 * for registration and for the company directory. It then taps logout on pager page 2. Immediate
 * effects are checked at once: the login screen starts, main finishes, and user info and the
 * directory entry are cleared. Later effects are polled: the websocket disconnects, the company
 * server rejects the token, and a push unregister command is broadcast.
 */
package com.pririvan.clocall.ui.login;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.pririvan.clocall.R;
import com.pririvan.clocall.ScreenHost;
import com.pririvan.clocall.TestSupport;
import com.pririvan.clocall.config.ApiUrls;
import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.database.ContactDao;
import com.pririvan.clocall.ext.UiExtKtKt;
import com.pririvan.clocall.http.ApiException2;
import com.pririvan.clocall.http.HttpUtils;
import com.pririvan.clocall.ui.main.MainActivity;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.lorveno.call.CallClient.ConnectionState;
import app.lorveno.socket.WebSocketManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logout from the "me" page of a company user whose call server account came from the company
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        host = ScreenHost.start();
        ScreenHost.grantPermissions();
        // Links the company server to this call server before the user is added.
        host.company.provisionOn(host.calls);
        host.company.addUser("100", "zhang", "pw", "Zhang", "8001", "Sales", true);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Probes the token with a user-info request. An ApiException2 counts as an ended session, and
     * a normal return means the token still works. Other exceptions propagate.
     */
    private static boolean sessionEnded(String token) {
        try {
            HttpUtils.postBuilder().url(ApiUrls.getUserInfoUrl()).token(token).execute();
            return false;
        } catch (ApiException2 e) {
            return true;
        }
    }

    /**
     * Scans the broadcasts the app has sent for a MiPushCommandMessage under the "mipush_payload"
     * extra whose command is "unregister".
     */
    private static boolean pushUnregistered() {
        return shadowOf(ScreenHost.app()).getBroadcastIntents().stream().map(i -> i.getSerializableExtra("mipush_payload"))
                .anyMatch(m -> m instanceof MiPushCommandMessage && "unregister".equals(((MiPushCommandMessage) m).getCommand()));
    }

    @Test
    public void logoutEndsTheCompanySessionAndTheCallClientClearsTheUserAndShowsLogin() throws Exception {
        String token = ScreenHost.companyLogin("100", "zhang", "pw").getToken();
        AppConfig.getInstance().setAuthorization(token);
        ScreenHost.launch();
        MainActivity main = ScreenHost.next(MainActivity.class);
        TestSupport.await(() -> UiExtKtKt.getCallViewModel(main).getMRegisterState().getValue() == ConnectionState.Connected);
        // The call account name is zhang's extension 8001, so it came from the company server and
        // not from a local login.
        assertEquals("8001", AppConfig.getInstance().getUserInfo().getVosUserName());
        // The directory must hold 8001 first, so the null check after logout shows that logout
        // removed it.
        TestSupport.await(() -> ContactDao.getInstance(main).getCompanyDisplayName("8001") != null);

        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(2);
        // The logout view sits on pager page 2, which the line above selects.
        main.findViewById(R.id.logout_view).performClick();

        Intent next = shadowOf(ScreenHost.app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(AppConfig.getInstance().hasUserInfo());
        assertNull(ContactDao.getInstance(main).getCompanyDisplayName("8001"));
        // These effects happen after the click returns, so they are polled together until all
        // hold.
        TestSupport.await(() -> !WebSocketManager.isConnected() && sessionEnded(token) && pushUnregistered());
    }
}
