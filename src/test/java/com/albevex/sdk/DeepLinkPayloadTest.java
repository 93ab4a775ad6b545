/*
 * Checks how EventPayloads.deepLinkJson turns a deep link's query into JSON keys, next to the
 * unchanged link under url.
 */
package com.albevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkPayloadTest {

    @Test
    public void queryValuesAreDecodedOnceAsUtf8AndALiteralPercentIsKept() throws Exception {
        // Pairs are split on & before decoding, so %26 gives the value a&b and no b key. %2520
        // decodes only once, to %20. The two escaped bytes make one UTF-8 character, + becomes a
        // space, and a bare % is kept.
        String link = "myapp://open?q=a%26b&rate=100%&utm=x%2520y&name=J%C3%BCrgen&s=a+b";
        JSONObject params = EventPayloads.deepLinkJson(Uri.parse(link), 7L);
        assertEquals("a&b", params.getString("q"));
        assertFalse(params.has("b"));
        assertEquals("100%", params.getString("rate"));
        assertEquals("x%20y", params.getString("utm"));
        assertEquals("J\u00fcrgen", params.getString("name"));
        assertEquals("a b", params.getString("s"));
        assertEquals(link, params.getString("url"));
    }
}
