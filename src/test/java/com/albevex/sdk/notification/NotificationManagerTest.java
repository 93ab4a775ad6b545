/*
 * Exercises NotificationManager inside a Robolectric activity, from channels and alarm scheduling
 * through taps, permission requests, rescheduling on boot and the settings screens. setUp builds a
 * configuration from the activity with one channel c1, rescheduling on restart and received events
 * enabled. It registers a listener that records the presented and received JSON, then initializes
 * the manager. NotificationManager and AlbevexSDKManager keep static state, so tearDown shuts the
 * instance down and nulls the pending listeners, launch intent, presented list and pending events.
 * Results appear asynchronously, so tests poll with await.
 */
package com.albevex.sdk.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.albevex.sdk.AlbevexSDKEvent;
import com.albevex.sdk.AlbevexSDKManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {
    /** A game activity: like Unity's, it takes the intent a tapped notification brings. */
    public static class GameActivity extends Activity {
        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            // Without setIntent, getIntent would still return the launch intent after newIntent,
            // and the tapped notification's intent would not be seen on resume.
            setIntent(intent);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists, since the listener may be called on a thread other than the one
     * asserting.
     */
    final List<String> presented = new CopyOnWriteArrayList<>();
    final List<String> received = new CopyOnWriteArrayList<>();
    final NotificationListener listener = new NotificationListener() {
        @Override public void onPresentNotification(String n) { presented.add(n); }
        @Override public void onReceiveNotification(String n) { received.add(n); }
    };
    ActivityController<GameActivity> controller;
    NotificationManager manager;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        NotificationConfiguration config = new NotificationConfiguration(controller.get());
        config.rescheduleOnRestart = true;
        config.sendNotificationReceived = true;
        config.channels = new ArrayList<>(Collections.singletonList(
                new NotificationChannelData("c1", "General", null, Importance.DEFAULT)));
        // Added before initialize; tearDown nulls pendingListeners so it does not carry into the
        // next test.
        NotificationManager.addNotificationListener(listener);
        manager = NotificationManager.initialize(config);
    }

    @After
    public void tearDown() {
        if (NotificationManager.instance != null)
            NotificationManager.instance.shutdown();
        NotificationManager.pendingListeners = null;
        NotificationManager.launchIntent = null;
        NotificationManager.presentedNotifications = null;
        AlbevexSDKManager.pendingEvents = null;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls until the condition holds, idling the main looper every 5 ms, and fails with timed
        // out once five seconds have passed.
        final long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    ShadowAlarmManager.ScheduledAlarm awaitAlarm() throws InterruptedException {
        // peekNextScheduledAlarm stays null until the manager sets an alarm, which can happen
        // after sendNotification returns.
        await(() -> alarms().peekNextScheduledAlarm() != null);
        return alarms().peekNextScheduledAlarm();
    }

    Notification posted(int id) {
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    int sendIn(long ms, String title) {
        // Sends on channel c1 with a due time ms from now and returns the notification id; 0 means
        // due at once.
        return manager.sendNotification(new NotificationData(title, "text", new Date(System.currentTimeMillis() + ms)), "c1");
    }

    @Test
    public void channelsAndGroupsAreCreatedReadAndDeleted() {
        manager.registerNotificationChannelGroup(new NotificationChannelGroupData("g1", "Games", "all games"));
        NotificationChannelData news = new NotificationChannelData("c2", "News", "daily", Importance.HIGH);
        news.setGroup("g1");
        manager.registerNotificationChannel(news);
        // A channel without a name is refused, not created.
        manager.registerNotificationChannel(new NotificationChannelData("c3", "", null, Importance.DEFAULT));

        NotificationChannelData back = manager.getNotificationChannel("c2");
        assertEquals("News", back.name);
        assertEquals("g1", back.group);
        assertEquals(Importance.HIGH, back.importance);
        assertTrue("channels vibrate by default", back.enableVibration);
        // Two channels: c1 from setUp and c2; the nameless c3 is not counted.
        assertEquals(2, manager.getNotificationChannels().length);
        assertNull(manager.getNotificationChannel("c3"));
        android.app.NotificationManager system = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Games", system.getNotificationChannelGroup("g1").getName().toString());

        manager.deleteNotificationChannel("c2");
        manager.deleteNotificationChannelGroup("g1");
        assertNull(manager.getNotificationChannel("c2"));
        assertNull(system.getNotificationChannelGroup("g1"));
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFires() throws Exception {
        int id = sendIn(60_000, "Later");
        // SCHEDULED right after sending: a due time a minute away sets an alarm instead of
        // posting.
        assertEquals(NotificationStatus.SCHEDULED, manager.getScheduledNotificationStatus(id));

        ShadowAlarmManager.ScheduledAlarm alarm = awaitAlarm();
        // Sending the alarm's PendingIntent runs its target as the system would at the due time;
        // idling the looper then lets the post and the presented callback run.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();

        assertEquals(NotificationStatus.DELIVERED, manager.getScheduledNotificationStatus(id));
        assertEquals("Later", posted(id).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, presented.size());
        assertEquals(id, new JSONObject(presented.get(0)).getInt("id"));
    }

    @Test
    public void notificationDueNowIsPostedAtOnce() throws Exception {
        // No icon of its own: the app's icon is the small icon.
        app.getApplicationInfo().icon = android.R.drawable.star_on;
        // A notification due now is posted with no alarm, which the null next alarm below
        // confirms.
        int id = sendIn(0, "Now");
        await(() -> manager.getScheduledNotificationStatus(id) == NotificationStatus.DELIVERED);
        assertEquals(android.R.drawable.star_on, posted(id).getSmallIcon().getResId());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void cancelledNotificationLosesItsAlarm() throws Exception {
        int id = sendIn(60_000, "Cancelled");
        awaitAlarm();
        manager.cancelNotification(id);
        // The stored id set is saved after the cancel itself.
        await(() -> manager.getScheduledNotificationStatus(id) == NotificationStatus.UNKNOWN
                && !manager.getNotificationIds().contains(String.valueOf(id)));
        // The alarm list is read only after both conditions hold, so it reflects the finished
        // cancel.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void tappedNotificationReachesTheListeners() throws Exception {
        NotificationData data = new NotificationData("Tap me", "text", new Date());
        data.setIntentData("level=3");
        data.setShowTimestamp(true);
        int id = manager.sendNotification(data, "c1");
        await(() -> posted(id) != null);

        // getSavedIntent gives the Intent inside the content PendingIntent, which is what a tap
        // delivers to the activity.
        Intent tap = shadowOf(posted(id).contentIntent).getSavedIntent();
        // Pause, new intent, resume is the order Android uses when a tapped notification reaches a
        // running activity.
        controller.pause().newIntent(tap).resume();
        ShadowLooper.idleMainLooper();

        assertEquals(1, received.size());
        JSONObject json = new JSONObject(received.get(0));
        assertEquals(id, json.getInt("id"));
        assertEquals("level=3", json.getJSONObject("notification").getString("intentData"));
        assertTrue(json.getJSONObject("notification").getBoolean("showTimestamp"));
        // The core holds the event until it is initialized.
        AlbevexSDKEvent event = AlbevexSDKManager.pendingEvents.get(0);
        // sendNotificationReceived is true in setUp, so the held event is named EVENT_RECEIVED and
        // its value carries the notification id.
        assertEquals(NotificationManager.EVENT_RECEIVED, event.name);
        assertEquals(id, event.value.getInt("id"));
    }

    @Test
    public void permissionRequestAsksForPostNotifications() throws Exception {
        List<Integer> results = new ArrayList<>();
        // The call is expected to return true and start the platform permission activity; results
        // collects the codes the callback receives.
        assertTrue(manager.requestPermission(new JSONObject("{\"rationaleText\":\"For reminders\"}"), results::add));
        ShadowLooper.idleMainLooper();
        // The request shows up as an activity started for result, carrying the requested
        // permission names.
        ShadowActivity.IntentForResult asked = shadowOf(controller.get()).getNextStartedActivityForResult();
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, names);

        // The user allows it and the system answers.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Granting first makes a later permission check agree with the answer; receiveResult then
        // delivers the system's reply, the granted code for the single name.
        shadowOf(controller.get()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        assertEquals(Collections.singletonList(PackageManager.PERMISSION_GRANTED), results);
    }

    @Test
    public void storedNotificationIsScheduledAgainAfterReboot() throws Exception {
        int id = sendIn(60_000, "Rebooted");
        awaitAlarm();
        // The id must be stored before the shutdown below, or the boot broadcast would find
        // nothing to reschedule.
        await(() -> manager.getNotificationIds().contains(String.valueOf(id)));

        // A reboot drops the alarms and the process.
        manager.cancelAlarm(id);
        manager.shutdown();
        // The manager is shut down at this point, so any new alarm must come from the stored
        // notification.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        ShadowAlarmManager.ScheduledAlarm alarm = awaitAlarm();
        // The rescheduled alarm carries the same id under NOTIFICATION_ID_KEY; -1 would mean the
        // extra is missing.
        assertEquals(id, shadowOf(alarm.operation).getSavedIntent().getIntExtra(NotificationManager.NOTIFICATION_ID_KEY, -1));
    }

    @Test
    public void settingsScreensOpenAndAnswersFollowThePlatform() {
        String pkg = app.getPackageName();
        // Both answers follow the platform settings at the time of the call, so changing the
        // shadow's setting changes the result without recreating the manager.
        assertFalse(manager.isUsingExactSchedule());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(manager.isUsingExactSchedule());
        assertFalse(manager.isIgnoringBatteryOptimizations());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(pkg, true);
        assertTrue(manager.isIgnoringBatteryOptimizations());

        ShadowActivity screens = shadowOf(controller.get());
        // Each request starts a settings activity; getNextStartedActivity takes them in order, so
        // every check must follow its own call.
        manager.requestExactSchedule();
        Intent exact = screens.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
        // The exact-alarm and battery screens name the app by a package: URI, the notification
        // screens by EXTRA_APP_PACKAGE.
        assertEquals("package:" + pkg, exact.getDataString());
        manager.requestIgnoreBatteryOptimizations();
        Intent battery = screens.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + pkg, battery.getDataString());
        manager.showNotificationSettings();
        Intent all = screens.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, all.getAction());
        assertEquals(pkg, all.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // With a channel id, the channel's own screen opens, carrying both the channel id and the
        // package.
        manager.showNotificationSettings("c1");
        Intent channel = screens.getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("c1", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(pkg, channel.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
