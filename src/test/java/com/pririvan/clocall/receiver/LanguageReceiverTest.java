/*
 * Checks what LanguageReceiver does with the activity stack when ACTION_LOCALE_CHANGED is
 * broadcast with the login screen under another screen. Only one screen is kept: main while a user
 * is signed in, login otherwise; the other finishes.
 */
package com.pririvan.clocall.receiver;

import android.app.Activity;
import android.content.Intent;

import com.pririvan.clocall.ScreenHost;
import com.pririvan.clocall.ui.login.LoginActivity;
import com.pririvan.clocall.ui.login.ModifyPwsActivity;
import com.pririvan.clocall.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The system's locale change reaches LanguageReceiver, which keeps one screen to show again.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageReceiverTest {
    private ScreenHost host;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        host = ScreenHost.start();
        ScreenHost.grantPermissions();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /** Opens the login screen and then the given one, and changes the locale. */
    private <T extends Activity> T localeChangedOver(Class<T> type) {
        // Login is set up first and the given screen on top of it, so both are alive when the
        // broadcast arrives.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        T top = Robolectric.buildActivity(type).setup().get();
        ScreenHost.app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Running queued main-thread work lets the receiver's finish calls happen before the
        // assertions read isFinishing.
        ShadowLooper.idleMainLooper();
        return top;
    }

    @Test
    public void aLocaleChangeKeepsMainWhileSignedIn() {
        host.sipUser("alice", "pa");
        MainActivity main = localeChangedOver(MainActivity.class);
        assertTrue(login.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aLocaleChangeKeepsLoginWhileSignedOut() {
        // With nobody signed in, the password screen finishes and login stays.
        ModifyPwsActivity setPassword = localeChangedOver(ModifyPwsActivity.class);
        assertFalse(login.isFinishing());
        assertTrue(setPassword.isFinishing());
    }
}
