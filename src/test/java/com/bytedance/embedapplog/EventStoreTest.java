/*
 * Checks, under Robolectric, how the event store turns saved events into gzip-compressed JSON
 * packs and keeps them until their sending is reported. Events given to saveEvents wait until the
 * HeaderManager has loaded a header; after that each getEvents call packs one launch together with
 * the other pending events and returns every pack still stored. Calling updateEvents with a list
 * of sent packs removes them, while a list of failed packs records the latest failure code and a
 * count of tries. A second test checks that numbers outside the int range keep their full value.
 */
package com.bytedance.embedapplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {

    @Test
    public void packsOneLaunchARoundAndCountsFailedTriesUntilSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InitConfig options = new InitConfig("1234", "test_channel");
        options.setMainProcess(true);
        Config config = new Config(app, options);
        HeaderManager header = new HeaderManager(app, config);
        EventStore store = new EventStore(app, header, config);
        // Four events are pending: two launches, one event_v3 named click and one misc event, so
        // the launches must go into separate packs.
        store.saveEvents(new ArrayList<>(Arrays.asList(new Launch(), new Launch(),
                new EventV3("click", false, null), new EventMisc("net", new JSONObject()))));

        // Nothing is packed until the header has loaded.
        assertTrue(store.getEvents().isEmpty());
        // With a channel set, the header loads, and from here on getEvents can pack.
        assertTrue(header.loadHeader());
        // The first round takes one launch plus the click and the misc event, giving one entry in
        // each of the three arrays.
        ArrayList<Pack> packs = store.getEvents();
        assertEquals(1, packs.size());
        JSONObject request = new JSONObject(unzip(packs.get(0).data));
        assertEquals("test_channel", request.getJSONObject("header").getString("channel"));
        assertEquals(1, request.getJSONArray("launch").length());
        assertEquals(1, request.getJSONArray("event_v3").length());
        assertEquals(1, request.getJSONArray("log_data").length());

        // The second launch makes the next round's pack on its own.
        packs = store.getEvents();
        // The first pack has not been reported sent, so it comes back next to the new pack built
        // from the second launch.
        assertEquals(2, packs.size());
        // The click went into the first pack only, so the second pack has no event_v3 array at
        // all.
        assertNull(new JSONObject(unzip(packs.get(1).data)).optJSONArray("event_v3"));

        Pack failed = packs.get(0);
        failed.fail = 503;
        // The first argument lists sent packs and the second lists failed ones; the store keeps
        // the failed pack with its code.
        store.updateEvents(new ArrayList<>(), new ArrayList<>(Arrays.asList(failed)));
        // The stored pack is fetched again, so the second failure is recorded against the same
        // row.
        failed = store.getEvents().get(0);
        failed.fail = 502;
        store.updateEvents(new ArrayList<>(), new ArrayList<>(Arrays.asList(failed)));
        try (Cursor cursor = store.getReadableDatabase().rawQuery("SELECT _fail, _full FROM pack ORDER BY rowid LIMIT 1", null)) {
            cursor.moveToFirst();
            assertEquals(502, cursor.getInt(0));
            // After two reported failures the row holds the latest code, 502, and a count of 2.
            assertEquals(2, cursor.getInt(1));
        }
        // Reporting every stored pack as sent removes all of them.
        store.updateEvents(store.getEvents(), new ArrayList<>());
        assertTrue(store.getEvents().isEmpty());
        store.close();
    }

    @Test
    public void aCustomEventsValuesBeyondAnIntArePackedWhole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InitConfig options = new InitConfig("1234", "test_channel");
        options.setMainProcess(true);
        Config config = new Config(app, options);
        HeaderManager header = new HeaderManager(app, config);
        // Here the header loads before the store is built, so the first getEvents already packs.
        assertTrue(header.loadHeader());
        EventStore store = new EventStore(app, header, config);
        store.saveEvents(new ArrayList<>(Arrays.asList(
                Event.fromString("{\"k_cls\":\"event\",\"value\":5000000000,\"ext_value\":-5000000000}"))));

        // An event whose k_cls is event lands in the pack's event array.
        JSONObject sent = new JSONObject(unzip(store.getEvents().get(0).data)).getJSONArray("event").getJSONObject(0);
        assertEquals(5000000000L, sent.getLong("value"));
        assertEquals(-5000000000L, sent.getLong("ext_value"));
        store.close();
    }

    /**
     * Gunzips a pack's bytes and decodes them as UTF-8 JSON text.
     */
    private static String unzip(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new GZIPInputStream(new ByteArrayInputStream(data)).transferTo(out);
        return out.toString("UTF-8");
    }
}
