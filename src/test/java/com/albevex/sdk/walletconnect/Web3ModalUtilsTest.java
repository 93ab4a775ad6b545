/*
 * Starts a StubBackend on a free loopback port, launches the SDK manager against it and hands
 * Web3ModalUtils hand-built Web3Modal model objects: an approved session, a successful and a
 * failed delete, and a connection state. Each test then flushes the manager and polls the
 * backend's received events until the expected number of matching events has arrived. It checks
 * how each model becomes JSON: lists turn into arrays of objects with a value key, null fields are
 * left out, and exception causes nest under cause. Web3ModalUtils.initialized is reset before
 * create so each test's helper is built for that test's own manager.
 */
package com.albevex.sdk.walletconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.albevex.sdk.AlbevexSDKManager;
import com.albevex.sdk.TestApps;
import com.walletconnect.android.Core;
import com.walletconnect.web3.modal.client.Modal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.StubBackend;

/** The app's Web3Modal delegate hands each callback to the helper, which logs walletconnect_* events. */
@RunWith(RobolectricTestRunner.class)
public class Web3ModalUtilsTest {
    private StubBackend backend;
    private AlbevexSDKManager manager;
    private Web3ModalUtils utils;

    @Before
    public void setUp() throws Exception {
        // Both configs are null, so the stub answers 404 to any config fetch; only event uploads
        // carrying the "app"/"secret" Basic credentials are kept.
        backend = new StubBackend("app", "secret", null, null);
        backend.start(0);
        manager = TestApps.launch(backend);
        // Reset before create, so the helper is made for this test's manager and not one left from
        // an earlier test.
        Web3ModalUtils.initialized = false;
        Web3ModalUtils.create(manager);
        utils = Web3ModalUtils.getInstance();
    }

    @After
    public void tearDown() {
        manager.shutdown();
        backend.stop();
    }

    /** The values of the count events named eventName at the backend, in arrival order. */
    private List<JSONObject> awaitValues(String eventName, int count) throws Exception {
        // flush starts the upload. Each round also idles the main looper, so that work posted
        // there runs while the backend thread receives the batch.
        manager.flush();
        List<JSONObject> values = new ArrayList<>();
        // Up to 2000 rounds of 10 ms, about 20 s. values is rebuilt each round from a copy of the
        // backend's events, so the loop stops once count matches have arrived. If fewer arrived,
        // or a round already held more than count, the assert below fails.
        for (int i = 0; i < 2000 && values.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            values.clear();
            for (JSONObject event : backend.events()) {
                if (eventName.equals(event.optString("eventName"))) {
                    // optJSONObject gives null when value is missing or not an object, and that
                    // null is still counted; the DISCONNECTED check depends on this.
                    values.add(event.optJSONObject("value"));
                }
            }
        }
        assertEquals(count, values.size());
        return values;
    }

    @Test
    public void approvedSessionReachesBackend() throws Exception {
        Core.Model.AppMetaData metaData = new Core.Model.AppMetaData("Wallet", "A wallet", "https://wallet.example",
                Collections.singletonList("https://wallet.example/icon.png"), "wallet://", "https://verify.example");
        // events is passed as null; the helper leaves that key out of the namespace JSON, as the
        // assertFalse below checks.
        Modal.Model.Namespace.Session eip155 = new Modal.Model.Namespace.Session(Collections.singletonList("eip155:1"),
                Arrays.asList("eip155:1:0xaaa", "eip155:1:0xbbb"), Collections.singletonList("eth_sign"), null);
        utils.logSessionApproved(new Modal.Model.ApprovedSession("topic-1", metaData,
                Collections.singletonMap("eip155", eip155), Arrays.asList("eip155:1:0xaaa", "eip155:1:0xbbb")));

        // Accounts, icons, chains and methods each come out as objects with a value key, in the
        // order given; for example, the two accounts land at indexes 0 and 1.
        JSONObject value = awaitValues(WalletConnectEvents.SESSION_APPROVED, 1).get(0);
        assertEquals("topic-1", value.getString("topic"));
        JSONArray accounts = value.getJSONArray("accounts");
        assertEquals("eip155:1:0xaaa", accounts.getJSONObject(0).getString("value"));
        assertEquals("eip155:1:0xbbb", accounts.getJSONObject(1).getString("value"));
        JSONObject meta = value.getJSONObject("metaData");
        assertEquals("Wallet", meta.getString("name"));
        assertEquals("https://verify.example", meta.getString("verifyUrl"));
        assertEquals("https://wallet.example/icon.png", meta.getJSONArray("icons").getJSONObject(0).getString("value"));
        JSONObject namespace = value.getJSONObject("namespaces").getJSONObject("eip155");
        assertEquals("eip155:1", namespace.getJSONArray("chains").getJSONObject(0).getString("value"));
        assertEquals(2, namespace.getJSONArray("accounts").length());
        assertEquals("eth_sign", namespace.getJSONArray("methods").getJSONObject(0).getString("value"));
        assertFalse(namespace.has("events"));
    }

    @Test
    public void deletedSessionsAndConnectionStateReachBackend() throws Exception {
        utils.logSessionDeleted(new Modal.Model.DeletedSession.Success("topic-1", "user left"));
        // The error's cause chain is kept: "delete failed" appears at error.message and the inner
        // "relay down" at error.cause.message.
        utils.logSessionDeleted(new Modal.Model.DeletedSession.Error(
                new IllegalStateException("delete failed", new RuntimeException("relay down"))));
        utils.logConnectionState(new Modal.Model.ConnectionState(false));

        List<JSONObject> deleted = awaitValues(WalletConnectEvents.SESSION_DELETED, 2);
        // The test does not depend on the order in which the two deletes reach the backend, so the
        // two values are told apart by their success flag rather than by position.
        JSONObject success = deleted.get(0).getBoolean("success") ? deleted.get(0) : deleted.get(1);
        JSONObject error = success == deleted.get(0) ? deleted.get(1) : deleted.get(0);
        assertEquals("topic-1", success.getString("topic"));
        assertEquals("user left", success.getString("reason"));
        assertFalse(error.getBoolean("success"));
        assertEquals("delete failed", error.getJSONObject("error").getString("message"));
        assertEquals("relay down", error.getJSONObject("error").getJSONObject("cause").getString("message"));
        // ConnectionState(false) is logged as a disconnect with no value object, so its single
        // entry is null.
        assertNull(awaitValues(WalletConnectEvents.DISCONNECTED, 1).get(0));
    }
}
