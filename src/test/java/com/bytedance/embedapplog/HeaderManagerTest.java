/*
 * Checks, under Robolectric, when HeaderManager will load a header and how it keeps the custom
 * header and register ids. Without a channel no header loads. Custom header maps passed in
 * separate calls are merged and saved, so a new manager on the same application reads both back,
 * and an empty map clears them. saveRegisterInfo refuses ids that are all zeros, the text null or
 * empty, and the device id state and install id show what it kept.
 */
package com.bytedance.embedapplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeaderManagerTest {

    @Test
    public void headerLoadsOnlyWithAChannelAndKeepsTheCustomHeaderAcrossRuns() {
        Application app = RuntimeEnvironment.getApplication();
        InitConfig noChannel = new InitConfig("1234", null);
        noChannel.setMainProcess(true);
        HeaderManager header = new HeaderManager(app, new Config(app, noChannel));
        // A null channel stops loading, and nothing is then available through getHeaderIfLoaded.
        assertFalse(header.loadHeader());
        assertNull(header.getHeaderIfLoaded());

        InitConfig options = new InitConfig("1234", "test_channel");
        options.setMainProcess(true);
        header = new HeaderManager(app, new Config(app, options));
        HashMap<String, Object> custom = new HashMap<>();
        custom.put("tenant", "blue");
        header.setCustomHeader(custom);
        // A second map joins the first, and the two are saved together.
        HashMap<String, Object> more = new HashMap<>();
        more.put("floor", "3");
        header.setCustomHeader(more);
        // A new run reads the saved custom header back into its header.
        HeaderManager next = new HeaderManager(app, new Config(app, options));
        assertTrue(next.loadHeader());
        assertEquals("blue", next.getHeaderIfLoaded().optJSONObject("custom").optString("tenant"));
        assertEquals("3", next.getHeaderIfLoaded().optJSONObject("custom").optString("floor"));

        // An empty map removes the saved custom header, so getValue gives back the null default.
        header.setCustomHeader(new HashMap<>());
        assertNull(header.getValue("custom", null));
    }

    @Test
    public void registerIdsThatAreEmptyNullOrZerosAreRefused() {
        Application app = RuntimeEnvironment.getApplication();
        InitConfig options = new InitConfig("1234", "test_channel");
        options.setMainProcess(true);
        HeaderManager header = new HeaderManager(app, new Config(app, options));
        assertTrue(header.loadHeader());
        JSONObject answer = new JSONObject();

        // An all-zero device id and the text null as install id are both refused, leaving state 0
        // and an empty install id.
        assertFalse(header.saveRegisterInfo(answer, "0000000000000", "null", ""));
        assertEquals(0, header.getDeviceIdState());
        assertEquals("", header.getInstallId());
        // The ssid may be missing.
        assertTrue(header.saveRegisterInfo(answer, "1000000000001", "6000000000001", ""));
        // An accepted pair moves the state to 1.
        assertEquals(1, header.getDeviceIdState());
        // An empty device id makes the call return false, yet the new install id is still taken
        // and the earlier device id stays.
        assertFalse(header.saveRegisterInfo(answer, "", "6000000000002", "s"));
        assertEquals("1000000000001", header.getDeviceId());
        assertEquals("6000000000002", header.getInstallId());
    }
}
