/*
 * Checks that WalletMobileUtils turns Coinbase Wallet results, accounts and failures into events
 * the backend receives under WalletMobileEvents names. setUp launches the SDK through TestApps,
 * clears the static created flag so create builds a helper for this test's manager, and keeps that
 * instance. awaitValue flushes and polls the backend for a named event and returns its value
 * object.
 */
package com.albevex.sdk.coinbase.walletmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.albevex.sdk.AlbevexSDKManager;
import com.albevex.sdk.TestApps;
import com.coinbase.android.nativesdk.message.request.Account;
import com.coinbase.android.nativesdk.message.response.ActionResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import backend.StubBackend;

/** The app reports Coinbase Wallet handshakes and requests through the helper as coinbase_* events. */
@RunWith(RobolectricTestRunner.class)
public class WalletMobileUtilsTest {
    private StubBackend backend;
    private AlbevexSDKManager manager;
    private WalletMobileUtils utils;

    @Before
    public void setUp() throws Exception {
        backend = new StubBackend("app", "secret", null, null);
        backend.start(0);
        manager = TestApps.launch(backend);
        // Reset before create, since the flag is static and stays set from a previous test.
        WalletMobileUtils.created = false;
        WalletMobileUtils.create(manager);
        utils = WalletMobileUtils.getInstance();
    }

    @After
    public void tearDown() {
        manager.shutdown();
        backend.stop();
    }

    private JSONObject awaitValue(String eventName) throws Exception {
        // Flushing first sends queued events; each round then waits up to 10 ms, about 20 seconds
        // in all.
        manager.flush();
        JSONObject event = null;
        for (int i = 0; i < 2000 && event == null; i++) {
            ShadowLooper.idleMainLooper();
            event = backend.awaitEvent(eventName, 10);
        }
        assertNotNull(event);
        return event.getJSONObject("value");
    }

    @Test
    public void handshakeSuccessReachesBackendWithResultsAndAccount() throws Exception {
        // A Result and an Error in one list: each becomes an object with a success flag, the
        // Result adding its value and the Error its code and message.
        utils.logHandshakeSuccess(Arrays.asList(new ActionResult.Result("0xsigned"), new ActionResult.Error(4001, "User rejected")),
                new Account("eth", 1, "0xabc"));

        JSONObject value = awaitValue(WalletMobileEvents.HANDSHAKE_SUCCESS);
        JSONArray results = value.getJSONArray("results");
        assertEquals(2, results.length());
        assertTrue(results.getJSONObject(0).getBoolean("success"));
        assertEquals("0xsigned", results.getJSONObject(0).getString("value"));
        assertFalse(results.getJSONObject(1).getBoolean("success"));
        assertEquals(4001, results.getJSONObject(1).getLong("code"));
        assertEquals("User rejected", results.getJSONObject(1).getString("message"));
        JSONObject account = value.getJSONObject("account");
        assertEquals("0xabc", account.getString("address"));
        assertEquals("eth", account.getString("chain"));
        assertEquals(1, account.getLong("networkId"));
    }

    @Test
    public void requestFailureReachesBackendWithCause() throws Exception {
        // The cause chain is expected nested: the outer message at the top level and the
        // IOException's message under cause.
        utils.logRequestFailure(new IllegalStateException("request failed", new java.io.IOException("wallet closed")));

        JSONObject value = awaitValue(WalletMobileEvents.REQUEST_FAILURE);
        assertEquals("request failed", value.getString("message"));
        assertEquals("wallet closed", value.getJSONObject("cause").getString("message"));
    }
}
