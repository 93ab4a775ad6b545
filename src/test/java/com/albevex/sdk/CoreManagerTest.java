/*
 * Drives AlbevexSDKManager against a local StubBackend, as an app would on start-up. Each test
 * builds a configuration aimed at the backend, starts the manager, and polls with idleUntil until
 * the expected state or event appears. Main-looper work only runs when the test idles the looper,
 * so every wait also idles it. tearDown shuts down the last manager and stops the backend, so the
 * next test starts clean.
 */
package com.albevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.StubBackend;

import com.albevex.sdk.internal.SdkUtils;

/**
 * The manager's start-up as an app drives it: settings kept across managers, modules created by
 * name, and the config fetch's retry rule.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreManagerTest {
    /**
     * Must match the app id and secret in the backend's config JSON built in setUp.
     */
    private static final String APP_ID = "core-app";
    private static final String APP_SECRET = "core-secret";
    /**
     * Upper bound for every idleUntil wait.
     */
    private static final long TIMEOUT_MS = 20000;

    /** Named in the configuration; records the lifecycle calls it hears. */
    public static class RecordingModule extends AlbevexSDKModule implements LifecycleListener {
        /**
         * Static because the manager creates the module itself, so the test never holds the
         * instance; setUp clears it.
         */
        static final List<String> calls = new ArrayList<>();

        @Override
        public void initialize(@NonNull AlbevexSDKManager manager, @NonNull AlbevexSDKModuleInitializationParameters parameters) {
            super.initialize(manager, parameters);
            // The parameters come from the JSON string given to addModule, so the test's
            // {"greeting":"hi"} yields "initialize:hi".
            calls.add("initialize:" + parameters.getString("greeting"));
            // Registered during initialize, so the module hears only lifecycle events that come
            // after it.
            AlbevexSDKManager.addLifecycleListener(this);
        }

        public void onStart() { calls.add("start"); }
        public void onStop() { calls.add("stop"); }
        public void onResume() { calls.add("resume"); }
        public void onPause() { calls.add("pause"); }
    }

    /** Named by the server config. */
    public static class ServerModule extends AlbevexSDKModule {
    }

    /** Named in the configuration and excluded there too. */
    public static class ExcludedModule extends AlbevexSDKModule {
        static boolean created;

        public ExcludedModule() {
            // Set in the constructor, so the test can tell that the class was never instantiated,
            // not just dropped afterwards.
            created = true;
        }
    }

    private StubBackend backend;
    private AlbevexSDKManager manager;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        RecordingModule.calls.clear();
        ExcludedModule.created = false;
        // The server config names ServerModule for android; this is the only source of the
        // ServerModule the module test expects.
        backend = new StubBackend(APP_ID, APP_SECRET,
                "{\"appId\":\"core-app\",\"appSecret\":\"core-secret\",\"modules\":[{\"type\":\""
                        + ServerModule.class.getName() + "\",\"platforms\":[\"android\"]}]}", null);
        // Port 0 takes any free port; url() builds addresses on whatever was bound.
        backend.start(0);
    }

    @After
    public void tearDown() {
        if (manager != null) {
            // Some tests shut down a first manager themselves; this field then holds the second
            // one.
            manager.shutdown();
        }
        backend.stop();
    }

    private AlbevexSDKConfiguration configuration() {
        AlbevexSDKConfiguration config = new AlbevexSDKConfiguration(RuntimeEnvironment.getApplication(), APP_ID, APP_SECRET);
        config.host = backend.url("/v4/event");
        config.configUrl = backend.url("/v1/public/config");
        // A one-second flush lets events reach the backend well inside TIMEOUT_MS.
        config.setFlushInterval(1, TimeUnit.SECONDS);
        return config;
    }

    private AlbevexSDKManager initialize(AlbevexSDKConfiguration config) throws Exception {
        AlbevexSDKManager.initialize(config);
        manager = AlbevexSDKManager.getInstance();
        // initialize() returns before the manager is ready, so readiness is polled.
        assertTrue(idleUntil(() -> manager.isInitialized(), TIMEOUT_MS));
        return manager;
    }

    /**
     * Each round sleeps 20 ms and then idles the main looper so posted work runs; with 20000 ms
     * that is roughly 1000 rounds before it gives up with false.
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

    private boolean received(String eventName) {
        try {
            // awaitEvent is called with 0, and repeating the check is left to idleUntil.
            return backend.awaitEvent(eventName, 0) != null;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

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
    public void secondManagerKeepsTheUserIdAndSendsNoSecondFirstOpen() throws Exception {
        String userId = initialize(configuration()).getUserId();
        assertTrue(idleUntil(() -> received("gjsdk_first_open"), TIMEOUT_MS));
        manager.shutdown();

        // The second manager reads the settings the first one stored, so the user id must be
        // unchanged.
        assertEquals(userId, initialize(configuration()).getUserId());
        assertTrue(idleUntil(() -> received("gjsdk_open"), TIMEOUT_MS));
        // Exactly one first-open shows the second start was sent only as a plain open.
        assertEquals(1, count("gjsdk_first_open"));
    }

    @Test
    public void modulesAreCreatedByNameAndHearTheLifecycleUnlessExcluded() throws Exception {
        AlbevexSDKConfiguration config = configuration();
        config.addModule(RecordingModule.class.getName(), "{\"greeting\":\"hi\"}");
        config.addModule(ExcludedModule.class.getName());
        // The class is both added and excluded; the exclusion must win before any constructor
        // runs.
        config.excludedModuleNames = new String[]{ExcludedModule.class.getName()};
        initialize(config);

        assertNotNull(manager.getModule(RecordingModule.class));
        assertNotNull(manager.getModule(ServerModule.class));
        assertNull(manager.getModule(ExcludedModule.class));
        assertFalse(ExcludedModule.created);

        // setup() drives create, start and resume, which give "start" and "resume"; pause() and
        // manager.stop() add the last two entries, in that order.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        activity.pause();
        shadowOf(Looper.getMainLooper()).idle();
        manager.stop();
        assertEquals(Arrays.asList("initialize:hi", "start", "resume", "pause", "stop"), RecordingModule.calls);
    }

    @Test
    public void configFetchGivesUpOnAClientErrorAndRetriesAServerError() throws Exception {
        AlbevexSDKConfiguration config = configuration();
        // With online config disabled, the fetch task below is driven by hand against a local
        // server.
        config.disableOnlineSdkConfig = true;
        initialize(config);

        final int[] statuses = {400, 503, 200};
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/config", exchange -> {
            // The status is picked by request count and clamped to the last entry: first call 400,
            // second 503, third and later 200.
            int status = statuses[Math.min(requests.getAndIncrement(), statuses.length - 1)];
            byte[] body = "{\"sdk_config_hash\":\"h\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/config";
            // ConfigFetchTask is an inner class, so it is bound to this manager; the callback does
            // nothing because fetch() is called directly.
            AlbevexSDKManager.ConfigFetchTask task = manager.new ConfigFetchTask(response -> { });

            // A 400 gives null after a single request, with no retry.
            assertNull(task.fetch(url));
            assertEquals(1, requests.get());

            // The 503 is retried once, after the task's pause between attempts.
            assertEquals("h", task.fetch(url).getString("sdk_config_hash"));
            // The second fetch makes two requests, the 503 and then the 200, for a total of three.
            assertEquals(3, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void isoDatesAreWrittenAndReadInUtc() {
        TimeZone zone = TimeZone.getDefault();
        // With the default zone at GMT+1, local formatting of Date(0) would read 01:00; the
        // expected "00:00:00.000Z" proves UTC is used.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
        try {
            assertEquals("1970-01-01T00:00:00.000Z", SdkUtils.formatDateIso(new Date(0)));
            // The fractional 1.500 seconds parses to 1500 ms.
            assertEquals(new Date(1500), SdkUtils.parseDate("1970-01-01T00:00:01.500Z"));
        } finally {
            // Restored because the default zone is shared by every test in the JVM.
            TimeZone.setDefault(zone);
        }
    }
}
