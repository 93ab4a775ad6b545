/*
 * Brings the SDK up for tests against a running StubBackend. launch grants the internet
 * permission, points the event and config URLs at the backend and starts initialization. It then
 * waits for the completion callback before returning the singleton manager.
 */
package com.albevex.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.StubBackend;

/** Starts an app's SDK against a stand-in backend, as the helper tests' apps do at launch. */
public final class TestApps {
    private TestApps() {
    }

    /** Initializes the SDK with the backend's app id and secret and waits until it is initialized. */
    public static AlbevexSDKManager launch(StubBackend backend) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        AlbevexSDKConfiguration config = new AlbevexSDKConfiguration(RuntimeEnvironment.getApplication(),
                backend.appId, backend.appSecret);
        config.host = backend.url("/v4/event");
        config.configUrl = backend.url("/v1/public/config");
        boolean[] done = {false};
        AlbevexSDKManager.initialize(config, () -> done[0] = true);
        // Idling the main looper lets callbacks posted there run; after 2000 rounds of 10 ms,
        // about 20 seconds, the assert fails instead.
        for (int i = 0; i < 2000 && !done[0]; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done[0]);
        return AlbevexSDKManager.getInstance();
    }
}
