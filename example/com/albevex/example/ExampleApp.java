/*
 * Runs the SDK end to end inside a Robolectric test. The activity points every SDK endpoint at one
 * backend address, waits for initialization, logs a fixed set of events, then fetches remote
 * config and flushes. The test method keeps the main looper running until the remote config has
 * answered and six sends were reported, then shuts the SDK down and checks both. The two static
 * fields are the only link between the SDK callbacks and the test loop.
 */
package com.albevex.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.albevex.sdk.AdPlacementType;
import com.albevex.sdk.AlbevexSDKConfiguration;
import com.albevex.sdk.AlbevexSDKManager;
import com.albevex.sdk.InitializationListener;
import com.albevex.sdk.RemoteConfigListener;
import com.albevex.sdk.SendEventListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * A plain app using the SDK against the running stand-in backend (stubs/backend), with Robolectric
 * as its device. Settings: -Dexample.backend (default http://127.0.0.1:8765), -Dexample.appId,
 * -Dexample.appSecret (defaults: those of stubs/backend/sdk_config.json).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * Incremented by the send listener; six counts the open event plus the five events logged in
     * play.
     */
    static int sentCount = 0;
    static boolean remoteConfigAnswered = false;

    public static class MainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // All three endpoints below come from this one base, so setting -Dexample.backend
            // moves them together.
            String backend = System.getProperty("example.backend", "http://127.0.0.1:8765");
            AlbevexSDKConfiguration config = new AlbevexSDKConfiguration(this,
                    System.getProperty("example.appId", "example-app"),
                    System.getProperty("example.appSecret", "example-secret"));
            config.host = backend + "/v4/event";
            config.configUrl = backend + "/v1/public/config";
            config.remoteConfigUrl = backend + "/rc/fetch";

            // Registered before initialize, so sends that happen as soon as the SDK starts, the
            // open event among them, are counted too.
            AlbevexSDKManager.addSendEventListener(new SendEventListener() {
                @Override
                public void onSendEvent(String eventName, String eventValue) {
                    sentCount++;
                    System.out.println("[app] sent " + eventName + " " + eventValue);
                }
            });
            AlbevexSDKManager.initialize(config, new InitializationListener() {
                @Override
                public void onSdkInitialized() {
                    System.out.println("[app] SDK initialized, user " + AlbevexSDKManager.getInstance().getUserId());
                    // Events are logged only after initialization, through the instance the
                    // manager now holds.
                    play(AlbevexSDKManager.getInstance());
                }
            });
        }

        void play(final AlbevexSDKManager sdk) {
            sdk.logLevelStart(3, "forest");
            sdk.logWithInt("coins_collected", 120);
            sdk.logWithMap("item_bought", Collections.singletonMap("item", "shield"));
            sdk.logAdImpression("applovin", AdPlacementType.REWARDED_VIDEO);
            sdk.logAdRevenue("applovin", 0.012, "USD");
            // Fetched after the events are logged; its callback forces a flush so they go out
            // without waiting for the timer.
            sdk.fetchRemoteConfig(new RemoteConfigListener() {
                @Override
                public void onRemoteConfig(JSONObject config, String path) {
                    remoteConfigAnswered = true;
                    System.out.println("[app] remote config " + path + ": " + config);
                    sdk.flush();
                }
            });
        }
    }

    /**
     * Runs the app's main loop until the open event and the five events above were sent (at
     * most 40 s; the SDK holds the open event about 5 s).
     */
    @Test
    public void run() throws InterruptedException {
        // Granted at install on a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // setup drives the activity through onCreate and the later lifecycle steps, which starts
        // SDK initialization.
        Robolectric.buildActivity(MainActivity.class).setup();
        long deadline = System.currentTimeMillis() + 40000;
        // Stops when both conditions hold or 40 s have passed; the assertions below then show
        // which one was missed.
        while (!(remoteConfigAnswered && sentCount >= 6) && System.currentTimeMillis() < deadline) {
            // Robolectric runs callbacks posted to the main looper only when it is idled, so the
            // SDK's posted callbacks run here.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the SDK's background threads time to do their network work
            // between passes.
            Thread.sleep(20);
        }
        // Shut down before asserting, so the SDK's threads stop even when an assertion fails.
        AlbevexSDKManager.getInstance().shutdown();
        assertTrue("remote config answered", remoteConfigAnswered);
        assertTrue("events sent: " + sentCount, sentCount >= 6);
    }
}
