/*
 * Checks deep links and push tokens against a StubBackend, using one manager that every test
 * shares. setUp does its work only once: it registers listeners, sets a token before
 * initialization, starts the manager with a launching VIEW intent and keeps the first-open event.
 * Each test then reads that event's sub-events and polls the backend with await, flushing first
 * for events logged later. The listener lists record every report in order.
 */
package com.albevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.StubBackend;

/**
 * Deep links (the launching intent and openURL) and push tokens, set before and after
 * initialization as an app does, with their listeners. What is set before initialization rides
 * inside the open event. One manager serves the class.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkAndPushTokenTest {
    private static final String APP_ID = "links-app";
    private static final String APP_SECRET = "links-secret";
    private static final long TIMEOUT_MS = 20000;
    /**
     * The %26 is an encoded ampersand, so q must decode to "a&b" instead of splitting into another
     * parameter.
     */
    private static final String LAUNCH_LINK = "myapp://promo?campaign=spring&q=a%26b";

    private static StubBackend backend;
    private static AlbevexSDKManager manager;
    private static JSONObject openEvent;
    private static final List<String> deepLinks = new ArrayList<String>();
    private static final List<String> pushTokens = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Later tests return here at once and reuse the first manager and its open event.
        if (manager != null) {
            return;
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        backend = new StubBackend(APP_ID, APP_SECRET, null, null);
        backend.start(0);
        // Registered before initialization, so the listener also hears the launching link.
        AlbevexSDKManager.addDeepLinkListener(new DeepLinkListener() {
            @Override
            public void onSetDeepLink(String deepLink) {
                deepLinks.add(deepLink);
            }
        });
        AlbevexSDKManager.addPushTokenListener(new PushTokenListener() {
            @Override
            public void onSetPushToken(String pushToken) {
                pushTokens.add(pushToken);
            }
        });
        // Set before initialize, so it is held and readable at once, and later travels inside the
        // open event.
        AlbevexSDKManager.setPushToken("token-1");
        assertEquals("token-1", AlbevexSDKManager.getPushToken());

        AlbevexSDKConfiguration config = new AlbevexSDKConfiguration(RuntimeEnvironment.getApplication(), APP_ID, APP_SECRET);
        config.host = backend.url("/v4/event");
        config.configUrl = backend.url("/v1/public/config");
        config.setFlushInterval(1, TimeUnit.SECONDS);
        // The launching intent carries LAUNCH_LINK, which must end up both as a sub-event and as a
        // deep-link report.
        config.intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LAUNCH_LINK));
        AlbevexSDKManager.initialize(config);
        manager = AlbevexSDKManager.getInstance();
        // Passing a null key accepts the first first-open event, whatever its value.
        openEvent = await("gjsdk_first_open", null, null);
        assertNotNull(openEvent);
    }

    @AfterClass
    public static void tearDownClass() {
        manager.shutdown();
        backend.stop();
    }

    /** The first event of that name whose value has that key and value (any, if key is null). */
    private static JSONObject await(String name, String key, String value) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            // Idling each round lets main-thread work post events while the loop waits; after the
            // deadline it returns null.
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject event : backend.events()) {
                JSONObject eventValue = event.optJSONObject("value");
                if (name.equals(event.optString("eventName"))
                        && (key == null || (eventValue != null && value.equals(eventValue.optString(key))))) {
                    return event;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static List<String> subEventNames() throws Exception {
        List<String> names = new ArrayList<String>();
        JSONArray subEvents = openEvent.getJSONArray("subEvents");
        for (int i = 0; i < subEvents.length(); i++) {
            names.add(subEvents.getJSONObject(i).getString("eventName"));
        }
        return names;
    }

    @Test
    public void launchingIntentAndOpenUrlLogDeepLinksWithTheirQuery() throws Exception {
        assertTrue(subEventNames().contains("gjsdk_deep_link"));
        // The link's query parameters are copied into the event value in decoded form.
        JSONObject launch = await("gjsdk_deep_link", "url", LAUNCH_LINK).getJSONObject("value");
        assertEquals("spring", launch.getString("campaign"));
        assertEquals("a&b", launch.getString("q"));
        assertEquals(LAUNCH_LINK, deepLinks.get(0));

        String link = "myapp://level?id=7&ref=mail%20blast";
        AlbevexSDKManager.openURL(Uri.parse(link));
        // Nothing to record: neither logged nor reported, and the last link stays.
        AlbevexSDKManager.openURL(null);
        // Flushing sends the queued events now instead of waiting for the one-second interval.
        manager.flush();
        JSONObject opened = await("gjsdk_deep_link", "url", link).getJSONObject("value");
        assertEquals("7", opened.getString("id"));
        // %20 decodes to a space.
        assertEquals("mail blast", opened.getString("ref"));
        assertEquals(Arrays.asList(LAUNCH_LINK, link), deepLinks);
        // The null openURL left the earlier link as the current one.
        assertEquals(Uri.parse(link), AlbevexSDKManager.getDeepLinkUrl());
    }

    @Test
    public void pushTokensAreLoggedAndReportedOnChange() throws Exception {
        assertTrue(subEventNames().contains("gjsdk_push_token"));
        assertNotNull(await("gjsdk_push_token", "token", "token-1"));

        AlbevexSDKManager.setPushToken("token-2");
        // Setting the same token a second time must not report it again; the listener list holds
        // token-2 only once.
        AlbevexSDKManager.setPushToken("token-2");
        manager.flush();
        assertNotNull(await("gjsdk_push_token", "token", "token-2"));
        assertEquals(Arrays.asList("token-1", "token-2"), pushTokens);
        assertEquals("token-2", AlbevexSDKManager.getPushToken());
    }
}
