package com.pririvan.clocall.ui.main;

import android.app.Activity;

import com.pririvan.clocall.ScreenHost;
import com.pririvan.clocall.ui.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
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
        Activity launcher = ScreenHost.launch();
        assertTrue(launcher instanceof LauncherActivity);
        ScreenHost.next(LoginActivity.class);
        assertTrue(launcher.isFinishing());
    }
}
