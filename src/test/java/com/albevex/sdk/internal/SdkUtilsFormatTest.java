/*
 * Checks two SdkUtils behaviours. formatDouble writes at most sixteen fraction digits, rounding a
 * trailing 5 upward. writeJsonObject and writeJsonArray skip any entry whose value fails to
 * serialize while still writing the others.
 */
package com.albevex.sdk.internal;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.StringWriter;
import java.util.Collections;

public class SdkUtilsFormatTest {

    @Test
    public void formatDoubleRoundsHalfUpAtSixteenDigits() {
        // 2^-17 = 0.00000762939453125 exactly: its 17th fraction digit is a 5.
        assertEquals("0.0000076293945313", SdkUtils.formatDouble(Math.pow(2, -17)));
    }

    @Test
    public void anEntryWhoseValueCannotBeWrittenIsLeftOutWhole() throws Exception {
        // JSONObject(Map) refuses a key that isn't a String.
        Object unwritable = Collections.singletonMap(7, "x");
        JSONObject object = new JSONObject().put("a", 1).put("bad", unwritable).put("b", 2);
        // The failing entry sits between two good ones, so the exact text also shows no stray
        // comma is left behind.
        assertEquals("{\"a\":1,\"b\":2}", SdkUtils.writeJsonObject(new StringWriter(), object).toString());
        JSONArray array = new JSONArray().put(1).put(unwritable).put(2);
        assertEquals("[1,2]", SdkUtils.writeJsonArray(new StringWriter(), array).toString());
    }
}
