/*
 * Checks that the Adjust module and the AppsFlyer ad-revenue module receive the SDK's events, ad
 * revenue, deep links and push tokens. Adjust is named in the client configuration, while
 * AppsFlyerAdRevenue is named in the server's module list. Both Adjust and AppsFlyerAdRevenue
 * record every call in static fields, so setUp empties them and tearDown shuts the manager down
 * and stops the backend. initialize serves a config with the given modules from a fresh backend
 * and waits until the SDK is up.
 */
package com.albevex.sdk.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.albevex.sdk.AlbevexSDKConfiguration;
import com.albevex.sdk.AlbevexSDKEvent;
import com.albevex.sdk.AlbevexSDKManager;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.StubBackend;

/** The Adjust and AppsFlyer ad-revenue modules, created by name at initialization. */
@RunWith(RobolectricTestRunner.class)
public class AdjustModuleTest {
    private StubBackend backend;

    @Before
    public void setUp() {
        // The recorded state is static and outlives a test, so without this reset a previous
        // test's config, events or revenues could satisfy the assertions.
        Adjust.config = null;
        Adjust.sessionCallbackParameters.clear();
        Adjust.openedUrls.clear();
        Adjust.pushTokens.clear();
        Adjust.trackedEvents.clear();
        Adjust.trackedAdRevenues.clear();
        AppsFlyerAdRevenue.instance = null;
        AppsFlyerAdRevenue.loggedAdRevenues.clear();
    }

    @After
    public void tearDown() {
        if (AlbevexSDKManager.getInstance() != null) {
            AlbevexSDKManager.getInstance().shutdown();
        }
        // A test that never initializes, such as arraysOfPrimitivesBecomeJsonArrays, starts no
        // backend, hence the null check.
        if (backend != null) {
            backend.stop();
        }
    }

    /** Names Adjust in the configuration with adjustJson; serverModules is the server's module list. */
    private AlbevexSDKManager initialize(String adjustJson, String serverModules) throws Exception {
        // The server config repeats the app id and secret the backend expects; serverModules must
        // be JSON array text, as new JSONArray throws on anything else.
        JSONObject sdkConfig = new JSONObject().put("appId", "app").put("appSecret", "secret")
                .put("modules", new JSONArray(serverModules));
        backend = new StubBackend("app", "secret", sdkConfig.toString(), null);
        backend.start(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        AlbevexSDKConfiguration config = new AlbevexSDKConfiguration(RuntimeEnvironment.getApplication(), "app", "secret");
        config.host = backend.url("/v4/event");
        config.configUrl = backend.url("/v1/public/config");
        // Adjust is added on the client side, so every test gets an Adjust module even when
        // serverModules is empty.
        config.addModule("Adjust", adjustJson);
        boolean[] done = {false};
        AlbevexSDKManager.initialize(config, () -> done[0] = true);
        waitFor(() -> done[0]);
        return AlbevexSDKManager.getInstance();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void mappedEventReachesAdjustWithTokenRevenueAndParameters() throws Exception {
        // The eventTokenMap maps only level_up, so not_mapped, logged below, must not reach
        // Adjust.
        AlbevexSDKManager manager = initialize("{\"appToken\":\"app-token\",\"environment\":\"sandbox\"}",
                "[{\"type\":\"Adjust\",\"platforms\":[\"android\"],\"eventTokenMap\":{\"level_up\":\"ev-token\"}}]");
        assertEquals("app-token", Adjust.config.appToken);
        assertEquals("sandbox", Adjust.config.environment);
        assertEquals(manager.getUserId(), Adjust.sessionCallbackParameters.get("userId"));

        manager.log("not_mapped");
        AlbevexSDKEvent event = new AlbevexSDKEvent("level_up");
        event.setJSONValue(new JSONObject().put("level", 3));
        event.setRevenue(1.5, "EUR");
        manager.log(event);
        // Events go out asynchronously; after the wait, a size of one with level_up's token shows
        // not_mapped was not forwarded.
        waitFor(() -> !Adjust.trackedEvents.isEmpty());

        assertEquals(1, Adjust.trackedEvents.size());
        AdjustEvent tracked = Adjust.trackedEvents.get(0);
        assertEquals("ev-token", tracked.eventToken);
        assertEquals(1.5, tracked.revenue, 0);
        assertEquals("EUR", tracked.currency);
        // The JSON value {level: 3} arrives as callback parameters with the number turned into the
        // string "3".
        assertEquals(Collections.singletonMap("level", "3"), tracked.callbackParameters);
    }

    @Test
    public void arraysOfPrimitivesBecomeJsonArrays() throws Exception {
        JSONObject json = new JSONObject();
        // putObject expands primitive arrays, also inside a List, into JSON arrays: int[]{1, 2}
        // becomes [1,2] and a list holding double[]{0.5} becomes [[0.5]].
        AdjustModule.putObject(json, "levels", new int[]{1, 2});
        AdjustModule.putObject(json, "nested", Collections.singletonList(new double[]{0.5}));
        assertEquals("{\"levels\":[1,2],\"nested\":[[0.5]]}", json.toString());
    }

    @Test
    public void adRevenueReachesAdjustAndAppsFlyerWithNetworkNames() throws Exception {
        // sendAdRevenue is set in the Adjust JSON and AppsFlyerAdRevenue appears only in the
        // server list; one logAdRevenue call is expected to reach both.
        AlbevexSDKManager manager = initialize("{\"appToken\":\"app-token\",\"sendAdRevenue\":true}",
                "[{\"type\":\"AppsFlyerAdRevenue\",\"platforms\":[\"android\"]}]");
        assertNotNull(AppsFlyerAdRevenue.instance);

        JSONObject networkData = new JSONObject().put("adUnitId", "unit-1").put("placement", "menu");
        manager.logAdRevenue("AppLovin", 0.02, "USD", "Google AdMob", networkData);
        waitFor(() -> !Adjust.trackedAdRevenues.isEmpty() && !AppsFlyerAdRevenue.loggedAdRevenues.isEmpty());

        AdjustAdRevenue adRevenue = Adjust.trackedAdRevenues.get(0);
        // The source AppLovin is expected as applovin_max_sdk on the Adjust side and as
        // MediationNetwork.applovinmax on the AppsFlyer side, while the network name Google AdMob
        // passes through unchanged.
        assertEquals("applovin_max_sdk", adRevenue.source);
        assertEquals(0.02, adRevenue.revenue, 0);
        assertEquals("USD", adRevenue.currency);
        assertEquals("Google AdMob", adRevenue.adRevenueNetwork);
        assertEquals("unit-1", adRevenue.adRevenueUnit);
        assertEquals("menu", adRevenue.adRevenuePlacement);
        assertEquals("unit-1", adRevenue.callbackParameters.get("adUnitId"));

        Object[] logged = AppsFlyerAdRevenue.loggedAdRevenues.get(0);
        // Only the first four logged arguments are compared by position; the fifth is a map of the
        // network data, checked by its placement key.
        assertEquals(Arrays.asList("Google AdMob", MediationNetwork.applovinmax, Currency.getInstance("USD"), 0.02),
                Arrays.asList(logged).subList(0, 4));
        assertEquals("menu", ((Map<?, ?>) logged[4]).get("placement"));
    }

    @Test
    public void preInitDeepLinkAndPushTokenReachAdjustOnceAndAttributionReachesBackend() throws Exception {
        // openURL and setPushToken run before initialize, so they can reach Adjust only through a
        // replay once the module exists; setPushToken is also set in the Adjust JSON.
        Uri link = Uri.parse("myapp://open?campaign=spring");
        AlbevexSDKManager.openURL(link);
        AlbevexSDKManager.setPushToken("push-1");
        AlbevexSDKManager manager = initialize("{\"appToken\":\"app-token\",\"setPushToken\":true}", "[]");

        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerName = "Organic";
        attribution.network = "Facebook";
        attribution.costAmount = 0.5;
        // The attribution listener the module left on Adjust.config is called directly, as Adjust
        // would on a change, and flush sends the resulting event.
        Adjust.config.onAttributionChangedListener.onAttributionChanged(attribution);
        manager.flush();
        JSONObject event = null;
        // Each round idles the looper, then waits up to 10 ms for the backend to receive the event
        // named by AdjustModule.attributionEventName.
        for (int i = 0; i < 2000 && event == null; i++) {
            ShadowLooper.idleMainLooper();
            event = backend.awaitEvent(AdjustModule.attributionEventName, 10);
        }
        assertNotNull(event);
        JSONObject value = event.getJSONObject("value");
        assertEquals("Organic", value.getString("trackerName"));
        assertEquals("Facebook", value.getString("network"));
        assertEquals(0.5, value.getDouble("costAmount"), 0);
        // opt would return JSONObject.NULL for a key stored as null, so assertNull means the unset
        // campaign is left out entirely.
        assertNull(value.opt("campaign"));
        // by now every replay of the link and the token has run
        assertEquals(Collections.singletonList(link), Adjust.openedUrls);
        // Single-entry lists show the link and the token were each forwarded exactly once, however
        // many replays ran.
        assertEquals(Collections.singletonList("push-1"), Adjust.pushTokens);
    }
}
