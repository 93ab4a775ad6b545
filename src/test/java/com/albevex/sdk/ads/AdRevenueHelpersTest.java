/*
 * Drives the AppLovin and Appodeal ad-revenue helpers with objects shaped as the ad SDKs hand them
 * over, and checks the gjsdk_ad_revenue event the backend receives. setUp launches the SDK through
 * TestApps and clears each helper's static flag so create runs again. fake builds interface
 * objects through a dynamic proxy. awaitAdRevenue flushes the manager and polls the backend until
 * the event arrives.
 */
package com.albevex.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.albevex.sdk.AlbevexSDKManager;
import com.albevex.sdk.TestApps;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.appodeal.ads.revenue.RevenueInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import backend.StubBackend;

/** A paid impression handed to the helper by the ad SDK reaches the backend as ad revenue. */
@RunWith(RobolectricTestRunner.class)
public class AdRevenueHelpersTest {
    private StubBackend backend;
    private AlbevexSDKManager manager;

    @Before
    public void setUp() throws Exception {
        backend = new StubBackend("app", "secret", null, null);
        backend.start(0);
        manager = TestApps.launch(backend);
        // each test starts its helper afresh, as an app does once per launch
        AppLovinUtils.created = false;
        AppodealUtils.initialized = false;
    }

    @After
    public void tearDown() {
        manager.shutdown();
        backend.stop();
    }

    /** An implementation of an ad SDK interface answering each getter from name/value pairs. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Object... nameValues) {
        // Arguments alternate name and value: an odd count throws ArrayIndexOutOfBoundsException
        // on the last name, and a repeated name keeps its last value.
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            values.put((String) nameValues[i], nameValues[i + 1]);
        }
        // Every call returns the value stored for the method name whatever its arguments, or null
        // when the name is absent; a primitive-returning method with no entry, equals and hashCode
        // included, therefore throws NullPointerException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> values.get(method.getName()));
    }

    private JSONObject awaitAdRevenue() throws Exception {
        // flush comes first so queued events are sent; each round then idles the main looper and
        // waits up to 10 ms for the backend to receive gjsdk_ad_revenue.
        manager.flush();
        JSONObject event = null;
        for (int i = 0; i < 2000 && event == null; i++) {
            ShadowLooper.idleMainLooper();
            event = backend.awaitEvent("gjsdk_ad_revenue", 10);
        }
        assertNotNull(event);
        return event.getJSONObject("value");
    }

    @Test
    public void paidMaxAdReachesBackendWithWaterfall() throws Exception {
        Bundle credentials = new Bundle();
        credentials.putString("placement_id", "p-9");
        MaxNetworkResponseInfo failed = fake(MaxNetworkResponseInfo.class,
                "getAdLoadState", MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD,
                "getMediatedNetwork", fake(MaxMediatedNetworkInfo.class, "getName", "Meta"),
                "getError", fake(MaxError.class, "getMessage", "No fill", "getCode", 204),
                "isBidding", true, "getLatencyMillis", 120L);
        // The loaded response has no getError entry, so its proxy answers null and the test
        // expects no error key in its JSON.
        MaxNetworkResponseInfo loaded = fake(MaxNetworkResponseInfo.class,
                "getAdLoadState", MaxNetworkResponseInfo.AdLoadState.AD_LOADED,
                "getMediatedNetwork", fake(MaxMediatedNetworkInfo.class, "getName", "AdMob", "getAdapterVersion", "23.0.0"),
                "getCredentials", credentials, "isBidding", false, "getLatencyMillis", 80L);
        // getRevenue is the only money value and no currency is given, yet USD is expected in the
        // event.
        MaxAd ad = fake(MaxAd.class, "getAdUnitId", "unit-1", "getFormat", MaxAdFormat.BANNER,
                "getNetworkName", "AdMob", "getPlacement", "menu", "getRevenue", 0.003,
                "getWaterfall", fake(MaxAdWaterfallInfo.class, "getName", "default", "getLatencyMillis", 200L,
                        "getNetworkResponses", Arrays.asList(failed, loaded)));

        AppLovinUtils.create(manager);
        AppLovinUtils.getInstance().onAdRevenuePaid(ad);

        JSONObject value = awaitAdRevenue();
        assertEquals("AppLovin", value.getString("source"));
        assertEquals(0.003, value.getDouble("revenue"), 0);
        assertEquals("USD", value.getString("currency"));
        assertEquals("AdMob", value.getString("network"));
        JSONObject data = value.getJSONObject("network_data");
        assertEquals("unit-1", data.getString("adUnitId"));
        assertEquals("BANNER", data.getString("adFormat"));
        assertEquals("menu", data.getString("placement"));
        JSONObject waterfall = data.getJSONObject("waterfallInfo");
        assertEquals("default", waterfall.getString("name"));
        JSONArray responses = waterfall.getJSONArray("networkResponses");
        assertEquals(2, responses.length());
        JSONObject first = responses.getJSONObject(0);
        // The load state is expected as its enum ordinal, and getCode's value under the key
        // errorCode.
        assertEquals(MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD.ordinal(), first.getInt("adLoadState"));
        assertEquals("Meta", first.getJSONObject("mediatedNetwork").getString("name"));
        assertEquals(204, first.getJSONObject("error").getInt("errorCode"));
        assertTrue(first.getBoolean("isBidding"));
        JSONObject second = responses.getJSONObject(1);
        assertEquals("23.0.0", second.getJSONObject("mediatedNetwork").getString("adapterVersion"));
        // The Bundle of credentials is expected as a JSON object with the same keys.
        assertEquals("p-9", second.getJSONObject("credentials").getString("placement_id"));
        assertFalse(second.has("error"));
    }

    @Test
    public void appodealRevenueReachesBackendWithPayload() throws Exception {
        // The asserts below show which constructor arguments reach the event: vungle as network,
        // rewarded-unit as adUnitName, level_end as placement, RewardedVideo and 128 as the ad
        // type, and the single-entry map as payload.
        RevenueInfo info = new RevenueInfo("vungle", "vungle", "rewarded-unit", "level_end", "17",
                0.01, "USD", "exact", 128, "RewardedVideo", Collections.singletonMap("auction", "a-1"));

        AppodealUtils.create(manager);
        AppodealUtils.getInstance().onAdRevenueReceive(info);

        JSONObject value = awaitAdRevenue();
        assertEquals("Appodeal", value.getString("source"));
        assertEquals(0.01, value.getDouble("revenue"), 0);
        assertEquals("vungle", value.getString("network"));
        JSONObject data = value.getJSONObject("network_data");
        assertEquals("rewarded-unit", data.getString("adUnitName"));
        assertEquals("level_end", data.getString("placement"));
        assertEquals("RewardedVideo", data.getString("adType"));
        assertEquals(128, data.getInt("adTypeInt"));
        assertEquals("a-1", data.getJSONObject("payload").getString("auction"));
    }
}
