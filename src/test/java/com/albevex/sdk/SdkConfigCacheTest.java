/*
 * Checks that a server config fetched during one initialization is stored and applied again on a
 * later start that fetches none. A stub backend serves config naming a module and a Facebook app
 * ID; the first start runs online against it. The backend is then stopped and the second start
 * runs offline, so its values can only come from the earlier run.
 */
package com.albevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class SdkConfigCacheTest {
    /** Named only by the server config. */
    public static class ServerModule extends AlbevexSDKModule {
    }

    @After
    public void tearDown() {
        if (AlbevexSDKManager.getInstance() != null) {
            AlbevexSDKManager.getInstance().shutdown();
        }
    }

    /**
     * Initializes against the backend's URLs, then polls every 20 ms for up to 20 s while idling
     * the main looper until the manager reports initialized; the assertion fails the test on
     * timeout.
     */
    private static AlbevexSDKManager start(StubBackend backend, boolean offline) throws Exception {
        AlbevexSDKConfiguration config = new AlbevexSDKConfiguration(RuntimeEnvironment.getApplication(), "cache-app", "cache-secret");
        config.host = backend.url("/v4/event");
        config.configUrl = backend.url("/v1/public/config");
        // true skips the online config fetch, so the start gets a null config at once.
        config.disableOnlineSdkConfig = offline;
        AlbevexSDKManager.initialize(config);
        AlbevexSDKManager manager = AlbevexSDKManager.getInstance();
        long deadline = System.currentTimeMillis() + 20000;
        while (!manager.isInitialized() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(manager.isInitialized());
        return manager;
    }

    @Test
    public void cachedServerConfigIsAppliedWhenNoConfigIsFetched() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // The config names ServerModule by its class name for the android platform, which is the
        // only way that module is loaded.
        StubBackend backend = new StubBackend("cache-app", "cache-secret",
                "{\"appId\":\"cache-app\",\"appSecret\":\"cache-secret\",\"thirdPartySettings\":{\"facebookAppId\":\"fb-1\"},"
                        + "\"modules\":[{\"type\":\"" + ServerModule.class.getName() + "\",\"platforms\":[\"android\"]}]}", null);
        backend.start(0);
        // The online start must load the module named by the fetched config.
        assertNotNull(start(backend, false).getModule(ServerModule.class));
        AlbevexSDKManager.getInstance().shutdown();
        backend.stop();

        // No config to fetch: the null response of an offline start, without its retry delay.
        AlbevexSDKManager offline = start(backend, true);
        // Both the third-party setting and the module are expected to come from the stored copy of
        // the earlier config.
        assertEquals("fb-1", offline.facebookAppId);
        assertNotNull(offline.getModule(ServerModule.class));
    }
}
