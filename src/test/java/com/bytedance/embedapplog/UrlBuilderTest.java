/*
 * Checks that UrlBuilder.buildUrl adds the header's aid to the query only when its flag is true. A
 * params entry for the same key replaces the header's value, 99 instead of 1234. A query already
 * present is kept, with the new pair joined by an ampersand, and the header's os entry is never
 * added.
 */
package com.bytedance.embedapplog;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlBuilderTest {

    @Test
    public void addsTheHeaderIdsAndTheParamsToTheQuery() throws Exception {
        JSONObject header = new JSONObject().put("aid", "1234").put("os", "Android");
        HashMap<String, String> params = new HashMap<>();
        params.put("aid", "99");
        assertEquals("http://h/log?aid=99", UrlBuilder.buildUrl(null, header, "http://h/log", true, params));
        assertEquals("http://h/log?x=1&aid=1234", UrlBuilder.buildUrl(null, header, "http://h/log?x=1", true, null));
        assertEquals("http://h/log", UrlBuilder.buildUrl(null, header, "http://h/log", false, null));
    }
}
