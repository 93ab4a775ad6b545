/*
 * Drives the plugin's static entry points under Robolectric, with a built activity set as Unity's
 * current activity. The first test registers a listener, initializes one channel, sends a
 * notification a minute ahead, waits for its alarm and fires it by hand. It then checks that the
 * status moved from 1 to 2 and that the listener got the notification's JSON. The second test
 * feeds malformed or null JSON and expects -1 rather than an exception. tearDown clears the shared
 * static state of NotificationManager and UnityPlayer so nothing carries from one test to the
 * next.
 */
package com.albevex.sdk.notification.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import com.albevex.sdk.notification.NotificationListener;
import com.albevex.sdk.notification.NotificationManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The plugin's static API as a Unity game calls it: JSON strings in, ids, statuses and JSON out. */
@RunWith(RobolectricTestRunner.class)
public class AlbevexNotificationUnityPluginTest {
    /**
     * One channel, c1, sent without a group; GetNotificationChannel and SendNotification both
     * refer to it by that id.
     */
    static final String INIT = "{\"channels\":[{\"id\":\"c1\",\"name\":\"General\",\"importance\":3}]}";

    final List<String> presented = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Robolectric's setup() takes the activity through create, start and resume, so every test
        // begins with a live activity; tearDown clears it again.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // These statics would otherwise carry one test's manager, pending listeners and launch
        // intent into the next test, so they are reset by hand.
        if (NotificationManager.instance != null)
            NotificationManager.instance.shutdown();
        NotificationManager.pendingListeners = null;
        NotificationManager.launchIntent = null;
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void gameSendsANotificationAndHearsItDelivered() throws Exception {
        // The listener is registered before Initialize; onPresentNotification records each JSON
        // string so the delivery can be checked at the end.
        AlbevexNotificationUnityPlugin.AddNotificationListener(new NotificationListener() {
            @Override public void onPresentNotification(String n) { presented.add(n); }
            @Override public void onReceiveNotification(String n) { }
        });
        AlbevexNotificationUnityPlugin.Initialize(INIT);

        JSONObject channel = new JSONObject(AlbevexNotificationUnityPlugin.GetNotificationChannel("c1"));
        assertEquals("General", channel.getString("name"));
        assertFalse("a channel sent without a group has none", channel.has("group"));

        // The alarm is a minute ahead, and here it fires only when the test sends its
        // PendingIntent, never from the clock, so the status stays 1 until then.
        long fireTime = System.currentTimeMillis() + 60_000;
        int id = AlbevexNotificationUnityPlugin.SendNotification("{\"title\":\"T\",\"text\":\"X\",\"fireTime\":" + fireTime + "}", "c1");
        assertTrue(id >= 0);
        assertEquals(1, AlbevexNotificationUnityPlugin.GetScheduledNotificationStatus(id));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // The alarm may not be set yet when SendNotification returns, so this polls every 5 ms for
        // up to 5 s before failing with "no alarm".
        final long end = System.currentTimeMillis() + 5000;
        while (alarms.peekNextScheduledAlarm() == null) {
            assertTrue("no alarm", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // Sending the PendingIntent stands in for the alarm time arriving. Idling the main looper
        // runs what that posts; afterwards the status is 2 and exactly one presented notification
        // carries notification.title "T".
        alarms.peekNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();

        assertEquals(2, AlbevexNotificationUnityPlugin.GetScheduledNotificationStatus(id));
        assertEquals(1, presented.size());
        assertEquals("T", new JSONObject(presented.get(0)).getJSONObject("notification").getString("title"));
    }

    @Test
    public void malformedJsonIsAnsweredWithoutACrash() {
        // The channels array is unterminated. Initialize must not throw, and a status query for id
        // 0, which was never sent, answers -1.
        AlbevexNotificationUnityPlugin.Initialize("{\"channels\":[");
        assertEquals(-1, AlbevexNotificationUnityPlugin.GetScheduledNotificationStatus(0));

        AlbevexNotificationUnityPlugin.Initialize(INIT);
        // With a valid init in place, a truncated notification JSON and a null one are both
        // answered with -1 instead of an id.
        assertEquals(-1, AlbevexNotificationUnityPlugin.SendNotification("{\"title\":", "c1"));
        assertEquals(-1, AlbevexNotificationUnityPlugin.SendNotification(null, "c1"));
    }
}
