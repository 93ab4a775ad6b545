/*
 * Drives the manager against a local stub backend as an app would and checks which events arrive.
 * Covers session IDs across short and long background gaps and stop/start, events logged before
 * initialization, the custom user ID, and reset. initialize builds a one-second flush config, and
 * idleUntil polls the main looper until a condition holds or a deadline passes. awaitEvent and
 * count read the events the backend has received, so each assertion checks what was sent, not what
 * was queued.
 */
package com.albevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.StubBackend;

/**
 * Sessions across start/stop and background gaps, the custom user ID, reset, and events cached
 * before initialization, through the manager as an app calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionsAndControlTest {
    private static final String APP_ID = "session-app";
    private static final String APP_SECRET = "session-secret";
    private static final long TIMEOUT_MS = 20000;

    private StubBackend backend;
    private AlbevexSDKManager manager;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        backend = new StubBackend(APP_ID, APP_SECRET, "{\"appId\":\"session-app\",\"appSecret\":\"session-secret\"}", null);
        backend.start(0);
    }

    @After
    public void tearDown() {
        // The static pending event cache outlives a test; clearing it keeps cached events from one
        // test out of the next.
        AlbevexSDKManager.pendingEvents = null;
        if (manager != null) {
            manager.shutdown();
        }
        backend.stop();
    }

    private void initialize() throws Exception {
        AlbevexSDKConfiguration config = new AlbevexSDKConfiguration(RuntimeEnvironment.getApplication(), APP_ID, APP_SECRET);
        config.host = backend.url("/v4/event");
        config.configUrl = backend.url("/v1/public/config");
        // A one-second flush interval gets events to the backend well within the timeout.
        config.setFlushInterval(1, TimeUnit.SECONDS);
        AlbevexSDKManager.initialize(config);
        manager = AlbevexSDKManager.getInstance();
        assertTrue(idleUntil(() -> manager.isInitialized(), TIMEOUT_MS));
    }

    /**
     * Returns false rather than failing on timeout, so callers choose whether to assert; the
     * looper is idled between checks so main-thread work can progress.
     */
    private static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    private JSONObject awaitEvent(String name, long timeoutMs) throws Exception {
        final JSONObject[] event = {null};
        // The one-element array carries the found event out of the lambda; it stays null if the
        // wait times out.
        idleUntil(() -> (event[0] = find(name)) != null, timeoutMs);
        return event[0];
    }

    private JSONObject find(String name) {
        try {
            // A zero timeout makes this a single check; waiting is left to idleUntil.
            return backend.awaitEvent(name, 0);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Counts every received event with this name, including those from earlier launches against
     * the same backend.
     */
    private int count(String eventName) {
        int count = 0;
        for (JSONObject event : backend.events()) {
            if (eventName.equals(event.optString("eventName"))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void backgroundGapOverThirtySecondsOrStopStartsANewSession() throws Exception {
        initialize();
        String first = manager.getSessionId();
        assertFalse(first.isEmpty());
        // The first-open event carries the session ID under id.
        assertEquals(first, awaitEvent("gjsdk_first_open", TIMEOUT_MS).getString("id"));

        // The manager hears the activity callbacks as tasks posted to the main looper.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // A quick pause and resume is well under the gap, so the session must not change.
        activity.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, manager.getSessionId());

        // The gap is measured with System.currentTimeMillis from the pause, so the pause is moved
        // back instead of waiting.
        activity.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // Moving the pause back by SESSION_GAP_MS + 1 makes the measured gap exceed the limit by 1
        // ms.
        manager.lastPauseMs -= AlbevexSDKManager.SESSION_GAP_MS + 1;
        activity.resume();
        shadowOf(Looper.getMainLooper()).idle();
        String second = manager.getSessionId();
        assertNotEquals(first, second);
        // The new session is announced by an open event carrying its ID.
        assertEquals(second, awaitEvent("gjsdk_open", TIMEOUT_MS).getString("id"));

        manager.stop();
        manager.start();
        // stop followed by start gives a new session with no gap needed.
        assertNotEquals(second, manager.getSessionId());
    }

    @Test
    public void cachedEventsAreSentAfterInitializationAndLaterEventsCarryTheCustomUserId() throws Exception {
        // Logged before any manager exists; it must still reach the backend once initialization is
        // done.
        AlbevexSDKManager.logCache(new AlbevexSDKEvent("cached"));
        initialize();
        manager.setCustomUserId("player-42");
        manager.log("after");

        assertNotNull(awaitEvent("cached", TIMEOUT_MS));
        // Events logged after setCustomUserId carry it as customUid.
        assertEquals("player-42", awaitEvent("after", TIMEOUT_MS).getString("customUid"));
    }

    @Test
    public void resetDropsUnsentEventsAndTheNextLaunchIsAFreshUser() throws Exception {
        initialize();
        String userId = manager.getUserId();
        assertNotNull(awaitEvent("gjsdk_first_open", TIMEOUT_MS));

        // Offline keeps dropped unsent, so reset is what must discard it.
        manager.setOffline(true);
        manager.log("dropped");
        manager.reset();
        manager.setOffline(false);
        manager.log("kept");
        assertNotNull(awaitEvent("kept", TIMEOUT_MS));
        // awaitEvent for kept has already let the flush run, so a missing dropped here means it
        // was discarded.
        assertNull(find("dropped"));
        shadowOf(Looper.getMainLooper()).idle();
        // Shut down so the next initialize acts as a new launch.
        manager.shutdown();

        initialize();
        assertNotEquals(userId, manager.getUserId());
        // After reset the new launch is a fresh user, so a second first-open event arrives.
        assertTrue(idleUntil(() -> count("gjsdk_first_open") == 2, TIMEOUT_MS));
    }
}
