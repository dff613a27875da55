/*
 * Exercises both pages of the login pager: page 0 is the company login (company number, account,
 * password) and page 1 the local login (server address, account, password). setUp seeds company
 * user zhang with password first1 and call-server account alice/pa, grants permissions and
 * launches the app. Each test therefore starts from the LoginActivity that the launcher opened.
 * The tests cover an incomplete form, a first company login that forces a password change, a
 * normal company login, and local logins with a right and a wrong password.
 */
package com.pririvan.clocall.ui.login;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pririvan.clocall.R;
import com.pririvan.clocall.ScreenHost;
import com.pririvan.clocall.TestSupport;
import com.pririvan.clocall.config.ApiUrls;
import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.http.HttpUtils;
import com.pririvan.clocall.ui.main.MainActivity;
import com.pririvan.clocall.util.Utils;
import com.pririvan.clocall.vo.LoginVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both logins, from the launcher as the app starts them, against the company and call server
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        host = ScreenHost.start();
        host.company.addUser("100", "zhang", "first1", "Zhang", "8001", "Sales", true);
        host.calls.addAccount("alice", "pa");
        ScreenHost.grantPermissions();
        ScreenHost.launch();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /** The login form of the given page, after the pager shows it. */
    private static View page(LoginActivity login, int position) {
        ((ViewPager) login.findViewById(R.id.view_pager)).setCurrentItem(position);
        // The fragment is picked by the same index as the pager position, so this relies on the
        // fragment manager listing the pages in pager order.
        Fragment fragment = login.getSupportFragmentManager().getFragments().get(position);
        return fragment.requireView();
    }

    /**
     * Each field id names a container whose first child is the EditText, and the text goes into
     * that child.
     */
    private static void type(View form, int id, String text) {
        ((EditText) ((ViewGroup) form.findViewById(id)).getChildAt(0)).setText(text);
    }

    /**
     * Takes the launched login screen, switches to page 0 and fills company 100, account zhang and
     * the given password. Clicking is left to the caller.
     */
    private static View companyForm(String password) throws Exception {
        View form = page(ScreenHost.next(LoginActivity.class), 0);
        type(form, R.id.company_number_et, "100");
        type(form, R.id.account_et, "zhang");
        type(form, R.id.pws_et, password);
        return form;
    }

    @Test
    public void anEmptyFieldIsToldAndNothingIsSent() throws Exception {
        // An empty password leaves the form incomplete.
        companyForm("").findViewById(R.id.btn_login).performClick();
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ScreenHost.app().getString(R.string.input_incomplete), ShadowToast.getTextOfLatestToast());
        // No activity was started, so the login did not go ahead.
        assertNull(shadowOf(ScreenHost.app()).peekNextStartedActivity());
    }

    @Test
    public void aFirstCompanyLoginSetsThePasswordThenOpensMain() throws Exception {
        companyForm("first1").findViewById(R.id.btn_login).performClick();

        ModifyPwsActivity modify = ScreenHost.next(ModifyPwsActivity.class);
        EditText password = modify.findViewById(R.id.edit_pwd);
        EditText confirm = modify.findViewById(R.id.edit_pwd_confirm);
        Button done = modify.findViewById(R.id.btn_done);
        // Equal entries of five characters still leave done disabled.
        password.setText("short");
        confirm.setText("short");
        assertFalse(done.isEnabled());
        // Entries of valid length that differ also keep done disabled. Only the matching pair set
        // next enables it.
        password.setText("secret2");
        confirm.setText("secret3");
        assertFalse(done.isEnabled());
        confirm.setText("secret2");
        assertTrue(done.isEnabled());
        done.performClick();

        ScreenHost.next(MainActivity.class);
        // A fresh API login with the new password no longer reports a first login.
        assertFalse(login("secret2").isFirstLogin());
    }

    @Test
    public void aCompanyLoginOpensMainAsACompanyUser() throws Exception {
        // Logs in once through the API and sets secret2 directly with the returned token, sending
        // the MD5 of the password. The UI login that follows therefore skips the first-login
        // password change.
        LoginVO first = login("first1");
        HttpUtils.postBuilder().url(ApiUrls.getSetPwdUrl()).token(first.getToken())
                .params(Collections.singletonMap("password", Utils.md5("secret2"))).execute();

        companyForm("secret2").findViewById(R.id.btn_login).performClick();

        ScreenHost.next(MainActivity.class);
        assertTrue(AppConfig.getInstance().getUserInfo().sIsCompanyUser());
    }

    @Test
    public void aLocalLoginRegistersWithTheCallServerAndOpensMain() throws Exception {
        View form = page(ScreenHost.next(LoginActivity.class), 1);
        // The server address field takes the call server's URL.
        type(form, R.id.ip_address, host.calls.getUrl());
        type(form, R.id.account_et, "alice");
        type(form, R.id.pws_et, "pa");
        form.findViewById(R.id.btn_login).performClick();

        ScreenHost.next(MainActivity.class);
        assertEquals("alice", AppConfig.getInstance().getUserInfo().getVosUserName());
        assertEquals(host.calls.getUrl(), AppConfig.getInstance().getUserInfo().getSipAddress());
    }

    @Test
    public void aWrongLocalPasswordIsToldAndStaysOnLogin() throws Exception {
        View form = page(ScreenHost.next(LoginActivity.class), 1);
        type(form, R.id.ip_address, host.calls.getUrl());
        type(form, R.id.account_et, "alice");
        type(form, R.id.pws_et, "wrong");
        form.findViewById(R.id.btn_login).performClick();

        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // A rejected local login shows "FAILURE" as a toast and stores no user info.
        assertEquals("FAILURE", ShadowToast.getTextOfLatestToast());
        assertFalse(AppConfig.getInstance().hasUserInfo());
    }

    private static LoginVO login(String password) throws Exception {
        return ScreenHost.companyLogin("100", "zhang", password);
    }
}
