/*
 * Starts the SDK through AlbevexSDKManager.initialize against a StubBackend, then reads the
 * uploaded open and install-referrer events back from it. Content providers registered under
 * referrer authorities feed the referrer fetch, and Settings.Secure entries feed the fire
 * advertising fields. The providers' query counter and the answerTogether latch are statics shared
 * between the test thread and the provider threads, so setUp resets them because they outlive each
 * test. Each test launches, idles the main looper until the named open event reaches the backend,
 * and then checks what was sent or how often a provider was queried.
 */
package com.albevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.StubBackend;

/**
 * The device fields of the open event and the install referrer, as an app starts the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoAndReferrerTest {
    /**
     * Passed to both the backend and the configuration so the two agree.
     */
    private static final String APP_ID = "device-app";
    private static final String APP_SECRET = "device-secret";
    /**
     * Set as config.facebookAppId; MetaProvider returns a row only when the queried URI ends in
     * this ID.
     */
    private static final String FACEBOOK_APP_ID = "1234567890";
    /**
     * Upper bound in milliseconds for each idleUntil wait.
     */
    private static final long TIMEOUT_MS = 20000;

    /** Providers that are to answer at the same moment count this down and wait for each other. */
    static CountDownLatch answerTogether = new CountDownLatch(0);

    /**
     * Counts down, then blocks for up to 5 seconds until the other callers arrive. With the
     * default count of zero it returns at once, so tests with a single provider never wait. An
     * interrupt is flagged again on the thread.
     */
    static void awaitTogether() {
        answerTogether.countDown();
        try {
            answerTogether.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The Facebook app's install-referrer provider, answering for one app ID. */
    public static class MetaProvider extends ContentProvider {
        /**
         * HuaweiProvider overrides query without incrementing this, so the count covers
         * MetaProvider queries alone.
         */
        static final AtomicInteger queries = new AtomicInteger();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            queries.incrementAndGet();
            // Blocks before answering, so when the latch starts at 2, neither provider returns
            // until the other has been queried too.
            awaitTogether();
            MatrixCursor cursor = new MatrixCursor(new String[]{"install_referrer", "is_ct", "actual_timestamp"});
            // Any other app ID gets an empty cursor with the same three columns, meaning no
            // referrer.
            if (FACEBOOK_APP_ID.equals(uri.getLastPathSegment())) {
                // These cells become the event's url, is_click and click_time, as
                // referrerIsSentOnceAcrossLaunches asserts.
                cursor.addRow(new Object[]{"{\"campaign_id\":\"c1\"}", 1, 1700000000L});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() { return true; }
        @Override
        public String getType(Uri uri) { return null; }
        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Huawei AppGallery's referrer provider: the Huawei Ads referrer, its times and the AppGallery referrer. */
    public static class HuaweiProvider extends MetaProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Leaves MetaProvider.queries untouched. Its single row yields two events, huawei_ads
            // from referrer and huawei_app_gallery from gallery_referrer, as the concurrent-stores
            // test asserts.
            awaitTogether();
            MatrixCursor cursor = new MatrixCursor(new String[]{"referrer", "click_time", "install_time", "track_id", "gallery_referrer"});
            cursor.addRow(new Object[]{"huawei-ads-ref", "1700000100", "1700000200", "", "gallery-ref"});
            return cursor;
        }
    }

    private StubBackend backend;
    private AlbevexSDKManager manager;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Sent as fire_advertising_id and fire_limit_ad_tracking; the integer 1 comes out as true.
        Settings.Secure.putString(resolver, "advertising_id", "fire-ad-id");
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 1);
        // Both statics persist across tests, so they are reset before any provider can be queried.
        MetaProvider.queries.set(0);
        answerTogether = new CountDownLatch(0);
        // Only MetaProvider is registered by default; HuaweiProvider is added in the one test that
        // needs it.
        Robolectric.buildContentProvider(MetaProvider.class).create("com.facebook.katana.provider.InstallReferrerProvider");
        backend = new StubBackend(APP_ID, APP_SECRET, null, null);
        backend.start(0);
    }

    @After
    public void tearDown() {
        // The manager stays null if initialize threw before getInstance, so shutdown is guarded,
        // while backend.stop runs in every case.
        if (manager != null) {
            manager.shutdown();
        }
        backend.stop();
    }

    private AlbevexSDKConfiguration configuration() {
        AlbevexSDKConfiguration config = new AlbevexSDKConfiguration(RuntimeEnvironment.getApplication(), APP_ID, APP_SECRET);
        // Both SDK endpoints point at the local backend, and the one-second flush interval lets
        // the open event upload well within TIMEOUT_MS.
        config.host = backend.url("/v4/event");
        config.configUrl = backend.url("/v1/public/config");
        config.facebookAppId = FACEBOOK_APP_ID;
        config.setFlushInterval(1, TimeUnit.SECONDS);
        return config;
    }

    /**
     * The event name is gjsdk_first_open on a test's first launch and gjsdk_open on a relaunch
     * after shutting down the previous manager.
     */
    private void launch(AlbevexSDKConfiguration config, String openEventName) throws Exception {
        AlbevexSDKManager.initialize(config);
        manager = AlbevexSDKManager.getInstance();
        assertTrue(idleUntil(() -> count(openEventName) > 0));
    }

    /**
     * Checks the condition first on each pass, then sleeps 20 ms and drains the main looper so
     * work the SDK posts there can run. Returns false once TIMEOUT_MS has passed without the
     * condition holding.
     */
    private static boolean idleUntil(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /**
     * Counts over every event the backend has received in this test, across launches, which lets a
     * relaunch be checked for a second referrer event.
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

    private JSONObject value(String eventName) throws Exception {
        // Timeout 0 only looks the event up, since launch or idleUntil has already waited for it.
        JSONObject event = backend.awaitEvent(eventName, 0);
        assertNotNull(eventName, event);
        return event.getJSONObject("value");
    }

    @Test
    public void openEventCarriesTheDeviceFields() throws Exception {
        launch(configuration(), "gjsdk_first_open");

        JSONObject value = value("gjsdk_first_open");
        assertEquals(Build.MODEL, value.getString("device_model"));
        assertEquals(Build.MANUFACTURER, value.getString("device_manufacturer"));
        assertEquals("Android", value.getString("os_name"));
        assertEquals(Build.VERSION.RELEASE, value.getString("os_version"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), value.getString("api_level"));
        assertEquals("en", value.getString("language"));
        assertEquals("phone", value.getString("device_type"));
        assertTrue(value.getInt("display_width") > 0);
        assertFalse(value.getString("screen_density").isEmpty());
        assertEquals(32, value.getString("developer_device_id").length());
        // configuration() sets no storeType, so this is the default.
        assertEquals("google_play", value.getString("store_type"));
        // Read by the identifier fetch off the main thread; the open event waits for it.
        assertEquals("fire-ad-id", value.getString("fire_advertising_id"));
        assertTrue(value.getBoolean("fire_limit_ad_tracking"));
    }

    @Test
    public void referrerIsSentOnceAcrossLaunches() throws Exception {
        launch(configuration(), "gjsdk_first_open");
        assertTrue(idleUntil(() -> count("gjsdk_install_referrer") > 0));
        JSONObject value = value("gjsdk_install_referrer");
        assertEquals("meta", value.getString("type"));
        // The cursor's install_referrer text is passed on as url without being parsed.
        assertEquals("{\"campaign_id\":\"c1\"}", value.getString("url"));
        assertEquals(1700000000L, value.getLong("click_time"));
        assertTrue(value.getBoolean("is_click"));
        // Shuts down first so the next initialize builds a new manager.
        manager.shutdown();

        // The next launch reads the same referrer again but remembers having sent it.
        launch(configuration(), "gjsdk_open");
        // Two queries show the relaunch read the provider again, yet only one referrer event
        // exists, so the sent state carried over to the new manager.
        assertEquals(2, MetaProvider.queries.get());
        assertEquals(1, count("gjsdk_install_referrer"));
    }

    @Test
    public void storesAnsweringTogetherGiveOneEventEachOfTheirOwnType() throws Exception {
        ProviderInfo huawei = new ProviderInfo();
        // Registered under the authority the fetcher queries, so the package manager resolves it
        // to HuaweiProvider.
        huawei.authority = HuaweiReferrerFetcher.PROVIDER_AUTHORITY;
        huawei.packageName = "com.huawei.appmarket";
        huawei.name = HuaweiProvider.class.getName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(huawei);
        Robolectric.buildContentProvider(HuaweiProvider.class).create(huawei);
        // A count of 2 keeps MetaProvider and HuaweiProvider inside query until both have been
        // called, so their answers arrive together.
        answerTogether = new CountDownLatch(2);

        AlbevexSDKConfiguration config = configuration();
        config.enableReferrerHuawei = true;
        launch(config, "gjsdk_first_open");
        // Three events: one from MetaProvider and two from the single HuaweiProvider row.
        assertTrue(idleUntil(() -> count("gjsdk_install_referrer") >= 3));
        JSONObject byType = new JSONObject();
        for (JSONObject event : backend.events()) {
            if ("gjsdk_install_referrer".equals(event.optString("eventName"))) {
                JSONObject value = event.getJSONObject("value");
                // A repeated type fails here, so each store's answer must give exactly one event
                // of its own type.
                assertFalse(byType.has(value.getString("type")));
                byType.put(value.getString("type"), value.getString("url"));
            }
        }
        assertEquals("{\"campaign_id\":\"c1\"}", byType.getString("meta"));
        assertEquals("huawei-ads-ref", byType.getString("huawei_ads"));
        assertEquals("gallery-ref", byType.getString("huawei_app_gallery"));
    }

    @Test
    public void switchesHoldBackTheFireIdAndTheReferrers() throws Exception {
        AlbevexSDKConfiguration config = configuration();
        config.enableFireAdvertisingId = false;
        launch(config, "gjsdk_first_open");
        // With the switch off, the key is absent from the device info source altogether.
        assertFalse(manager.getDeviceInfoSource().containsKey("$fire_advertising_id"));
        // The referrer fetch still ran once, since only the fire ID was switched off.
        assertEquals(1, MetaProvider.queries.get());
        manager.shutdown();

        // Play Store kids mode (like COPPA) turns off the advertising IDs and every referrer fetch.
        config = configuration();
        // A fresh configuration, so enableFireAdvertisingId is back to its default here.
        config.enablePlayStoreKidsApp = true;
        launch(config, "gjsdk_open");
        assertNull(manager.getDeviceInfoSource().getString("$fire_advertising_id"));
        // Still one, so the kids-mode relaunch made no referrer query.
        assertEquals(1, MetaProvider.queries.get());
    }
}
