/*
 * Checks that two initialization settings produce their own events: COPPA, as a
 * third-party-sharing event whose enable value follows it, and Topics API SDK names, as a topics
 * event. Two shadows replace platform pieces Robolectric lacks: one reports the AdServices
 * extension version, the other keeps the topics request and answers with two fixed topics. launch
 * starts the manager with the given COPPA setting; await polls the backend until an event with a
 * matching value field arrives.
 */
package com.albevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.adservices.topics.GetTopicsRequest;
import android.adservices.topics.GetTopicsResponse;
import android.adservices.topics.Topic;
import android.adservices.topics.TopicsManager;
import android.os.Looper;
import android.os.OutcomeReceiver;
import android.os.ext.SdkExtensions;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.concurrent.Executor;

import backend.StubBackend;

/**
 * Settings an app passes at initialization that produce events of their own: COPPA (a
 * third-party-sharing event whenever the stored state changes) and the Topics API ad SDK names.
 * Robolectric's platform has no Topics service, so the shadow below answers in its place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SharingAndTopicsTest.ShadowTopicsManager.class, SharingAndTopicsTest.ShadowAdServicesVersion.class})
public class SharingAndTopicsTest {
    private static final String APP_ID = "sharing-app";
    private static final String APP_SECRET = "sharing-secret";
    private static final long TIMEOUT_MS = 20000;

    /** The device's AdServices extension version; 5 lets the SDK switch off observation recording. */
    @Implements(SdkExtensions.class)
    public static class ShadowAdServicesVersion {
        @Implementation
        protected static int getExtensionVersion(int extension) {
            // Every extension queried gets the same version, whichever one is asked.
            return 5;
        }
    }

    /** Keeps the request and answers with two topics on the caller's executor. */
    @Implements(TopicsManager.class)
    public static class ShadowTopicsManager {
        /**
         * Static so the test can inspect the last request after the answer has been delivered.
         */
        static GetTopicsRequest request;

        @Implementation
        protected void getTopics(GetTopicsRequest getTopicsRequest, Executor executor,
                                 final OutcomeReceiver<GetTopicsResponse, Exception> receiver) {
            request = getTopicsRequest;
            // The answer is delivered on the executor the SDK passed in, not on the caller's
            // thread.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Each Topic is built as taxonomy version 2, model version 5 and a topic ID,
                    // matching what the test reads back.
                    receiver.onResult(new GetTopicsResponse.Builder(Arrays.asList(
                            new Topic(2L, 5L, 10010), new Topic(2L, 5L, 10042))).build());
                }
            });
        }
    }

    private StubBackend backend;
    private AlbevexSDKManager manager;

    @After
    public void tearDown() {
        if (manager != null) {
            manager.shutdown();
        }
        backend.stop();
    }

    // Shuts any earlier manager down first, so a second call is a new launch over the same stored
    // state.
    private void launch(boolean coppa) {
        if (manager != null) {
            manager.shutdown();
        }
        AlbevexSDKConfiguration config = new AlbevexSDKConfiguration(RuntimeEnvironment.getApplication(), APP_ID, APP_SECRET);
        config.host = backend.url("/v4/event");
        config.configUrl = backend.url("/v1/public/config");
        config.enableCoppa = coppa;
        config.topicsAPIAdsSdkNames = new String[]{"ads.example", ""};
        AlbevexSDKManager.initialize(config);
        manager = AlbevexSDKManager.getInstance();
    }

    // Polls for up to 20 s and returns the value object of the first event with this name whose
    // value holds an equal entry at key, or null on timeout.
    private JSONObject await(String name, String key, Object value) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject event : backend.events()) {
                JSONObject eventValue = event.optJSONObject("value");
                // equals compares boxed values, so the expected value must have the same type as
                // the one parsed from JSON.
                if (name.equals(event.optString("eventName")) && eventValue != null && value.equals(eventValue.opt(key))) {
                    return eventValue;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void coppaChangesAndTopicsFromConfigurationReachTheBackend() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        backend = new StubBackend(APP_ID, APP_SECRET, null, null);
        backend.start(0);

        launch(true);
        // With COPPA on, sharing is reported as disabled.
        assertNotNull(await("gjsdk_third_party_sharing", "enable", false));
        JSONObject topics = await("gjsdk_ad_services_topic", "adsSdkName", "ads.example");
        assertNotNull(topics);
        assertEquals("ads.example", ShadowTopicsManager.request.getAdsSdkName());
        // With extension version 5 reported, the SDK asks not to record the observation.
        assertFalse(ShadowTopicsManager.request.shouldRecordObservation());
        assertEquals(2, topics.getJSONArray("topics").length());
        // Index 1 is the second topic from the shadow, topic ID 10042.
        JSONObject topic = topics.getJSONArray("topics").getJSONObject(1);
        assertEquals(10042, topic.getInt("topic_id"));
        assertEquals(5, topic.getInt("model_version"));
        assertEquals(2, topic.getInt("taxonomy_version"));

        // The next launch without COPPA re-enables sharing.
        launch(false);
        // A change back to sharing enabled is reported as its own event.
        assertNotNull(await("gjsdk_third_party_sharing", "enable", true));
    }
}
