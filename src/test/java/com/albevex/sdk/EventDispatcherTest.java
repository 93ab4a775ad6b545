/*
 * Runs the whole manager against a StubBackend that serves a config answer carrying facebookAppId
 * fb-1 and a remote-config answer, then checks what reaches its event endpoint. The tests cover
 * batching by queue size, a raw gzip upload through httpClient, dropping a rejected batch versus
 * retrying an unavailable one, holding uploads while offline or until a config ID is set, and
 * remote config kept for the next manager. Each test builds its own manager, and tearDown shuts it
 * down before stopping the backend.
 */
package com.albevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.StubBackend;

/**
 * Uploads and remote config against the stand-in backend, through the manager as an app calls it.
 * The main looper is idled while waiting, since the SDK hands its events to the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDispatcherTest {
    private static final String APP_ID = "test-app";
    private static final String APP_SECRET = "test-secret";
    private static final long TIMEOUT_MS = 20000;

    private StubBackend backend;
    private AlbevexSDKManager manager;

    @Before
    public void setUp() throws Exception {
        // Granted at install on a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // The third argument is served as the public config and the fourth as the remote config.
        // Their fb-1, v2 and level_cap 30 values reappear in the asserts.
        backend = new StubBackend(APP_ID, APP_SECRET,
                "{\"appId\":\"test-app\",\"appSecret\":\"test-secret\",\"thirdPartySettings\":{\"facebookAppId\":\"fb-1\"}}",
                "{\"path\":\"v2\",\"config\":{\"level_cap\":30}}");
        backend.start(0);
    }

    @After
    public void tearDown() {
        if (manager != null) {
            manager.shutdown();
        }
        backend.stop();
    }

    private AlbevexSDKConfiguration configuration() {
        AlbevexSDKConfiguration config = new AlbevexSDKConfiguration(RuntimeEnvironment.getApplication(), APP_ID, APP_SECRET);
        config.host = backend.url("/v4/event");
        config.configUrl = backend.url("/v1/public/config");
        // Needed by fetchRemoteConfig; no other suite sets it.
        config.remoteConfigUrl = backend.url("/rc/fetch");
        config.setFlushInterval(1, TimeUnit.SECONDS);
        return config;
    }

    private void initialize(AlbevexSDKConfiguration config) throws Exception {
        AlbevexSDKManager.initialize(config);
        manager = AlbevexSDKManager.getInstance();
        // Waits only for isInitialized, not for any upload.
        assertTrue(idleUntil(() -> manager.isInitialized(), TIMEOUT_MS));
    }

    private void initializeAndAwaitOpen(AlbevexSDKConfiguration config) throws Exception {
        initialize(config);
        assertNotNull(awaitEvent("gjsdk_first_open", TIMEOUT_MS));
    }

    /**
     * The looper is drained before the first check, so even a timeout of 0 gives queued
     * main-thread work one chance to run.
     */
    private boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    private JSONObject awaitEvent(String name, long timeoutMs) throws Exception {
        // The one-element array lets the lambda pass out the event it found; it stays null on
        // timeout.
        final JSONObject[] event = {null};
        idleUntil(() -> (event[0] = find(name)) != null, timeoutMs);
        return event[0];
    }

    private JSONObject find(String name) {
        try {
            // Timeout 0 only inspects what has already arrived; the surrounding idleUntil does the
            // waiting.
            return backend.awaitEvent(name, 0);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void initializeSendsOpenEventThenBatchesCustomEvents() throws Exception {
        final boolean[] initialized = {false};
        AlbevexSDKConfiguration config = configuration();
        // Restores the default interval so the one-second timer from configuration() cannot flush,
        // leaving the queue size of 3 as the only trigger.
        config.flushInterval = AlbevexSDKConfiguration.DEFAULT_FLUSH_INTERVAL_MS;
        config.setFlushQueueSize(3);
        AlbevexSDKManager.initialize(config, new InitializationListener() {
            @Override
            public void onSdkInitialized() {
                initialized[0] = true;
            }
        });
        manager = AlbevexSDKManager.getInstance();

        JSONObject open = awaitEvent("gjsdk_first_open", TIMEOUT_MS);
        // The listener has run by the time the open event is seen at the backend.
        assertTrue(initialized[0]);
        // fb-1 comes from the backend's config answer, because configuration() sets no
        // facebookAppId.
        assertEquals("fb-1", manager.facebookAppId);
        assertNotNull(open);
        JSONObject device = open.getJSONObject("value");
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), device.optString("api_level"));
        assertEquals(Build.MODEL, device.optString("device_model"));

        manager.logWithInt("coins", 120);
        manager.logWithString("weapon", "sword");
        // With two of three events queued, nothing arrives within 500 ms.
        assertNull(awaitEvent("coins", 500));
        // The third event fills the batch; the 30 s timer is far off.
        manager.logWithMap("shop", Collections.singletonMap("item", "shield"));
        // 5 s is well below the default timer but enough for the batch that the queue size
        // triggers.
        assertEquals(120, awaitEvent("coins", 5000).getJSONObject("value").getInt("value"));
        assertEquals("sword", awaitEvent("weapon", 0).getJSONObject("value").getString("value"));
        assertEquals("shield", awaitEvent("shop", 0).getJSONObject("value").getString("item"));
    }

    @Test
    public void gzipBodyIsSentWholeWithItsTrailer() throws Exception {
        initialize(configuration());
        // Writes a body straight through the SDK's HTTP client under a gzip header. The event is
        // found only if closing finishes the compressed stream so the backend can read it whole.
        HttpClient.ConnectionStream request = manager.httpClient.postRequest(manager.host, true,
                Collections.singletonMap("Content-Encoding", "gzip"), false);
        request.outputStream.write("{\"userId\":\"u\",\"events\":[{\"eventName\":\"zipped\"}]}".getBytes(StandardCharsets.UTF_8));
        request.close();
        assertNotNull(backend.awaitEvent("zipped", 0));
    }

    @Test
    public void rejectedBatchIsDroppedAndUnavailableBatchRetried() throws Exception {
        initializeAndAwaitOpen(configuration());

        // The next upload gets status 400, which the test name calls a rejection.
        backend.failNext(400);
        manager.log("rejected");
        manager.flush();
        // Once the event executor has passed both on, the event is queued or already sent.
        manager.eventExecutor.submit(() -> { }).get();
        // An empty queue after the 400 means the rejected batch was dropped rather than kept for
        // retry.
        assertTrue(idleUntil(() -> manager.integration.queueSize() == 0, TIMEOUT_MS));

        // After a 503 the event must still arrive, so that batch was kept and sent again.
        backend.failNext(503);
        manager.log("retried");
        manager.flush();
        assertNotNull(awaitEvent("retried", TIMEOUT_MS));
        // Confirms the rejected event never reached the backend.
        assertNull(backend.awaitEvent("rejected", 0));
    }

    @Test
    public void offlineHoldsUploadsUntilOnline() throws Exception {
        initializeAndAwaitOpen(configuration());

        manager.setOffline(true);
        manager.log("held");
        manager.flush();
        assertNull(awaitEvent("held", 2000));
        // The flushed event stays queued while offline.
        assertEquals(1, manager.integration.queueSize());

        // Going online is enough to send it; no further flush is called.
        manager.setOffline(false);
        assertNotNull(awaitEvent("held", TIMEOUT_MS));
    }

    @Test
    public void waitConfigIdHoldsUploadsUntilSetConfigId() throws Exception {
        AlbevexSDKConfiguration config = configuration();
        config.waitConfigId = true;
        initialize(config);
        manager.log("early");
        manager.flush();

        // Past the 5 s the open event is otherwise held for.
        assertNull(awaitEvent("gjsdk_first_open", 7000));
        // Nothing at all was uploaded during that wait, including the early custom event.
        assertTrue(backend.events().isEmpty());

        manager.setConfigId("cfg-7");
        // The open event carries the ID passed to setConfigId as cfgId.
        assertEquals("cfg-7", awaitEvent("gjsdk_first_open", TIMEOUT_MS).getString("cfgId"));
        assertNotNull(awaitEvent("early", TIMEOUT_MS));
    }

    @Test
    public void remoteConfigIsStoredAndReadByNextManager() throws Exception {
        initialize(configuration());
        final JSONObject[] answer = {null};
        final String[] answerPath = {null};
        manager.fetchRemoteConfig(new RemoteConfigListener() {
            @Override
            public void onRemoteConfig(JSONObject config, String path) {
                answer[0] = config;
                answerPath[0] = path;
            }
        });
        // The listener receives both the config object and the path from the backend's answer.
        assertTrue(idleUntil(() -> answer[0] != null, TIMEOUT_MS));
        assertEquals(30, answer[0].getInt("level_cap"));
        assertEquals("v2", answerPath[0]);
        // Lets any main-thread work left over from the fetch run before the manager shuts down.
        shadowOf(Looper.getMainLooper()).idle();
        manager.shutdown();

        AlbevexSDKManager.initialize(configuration());
        manager = AlbevexSDKManager.getInstance();
        // Read right after initialize with no wait or fetch, so the values come from what the
        // previous manager stored.
        assertEquals(30, manager.getRemoteConfig().getInt("level_cap"));
        assertEquals("v2", manager.getRemoteConfigPath());
    }
}
