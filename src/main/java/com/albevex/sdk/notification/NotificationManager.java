/*
 * Schedules, stores, shows and tracks local notifications through one shared instance, and reports
 * each notification shown or opened both to registered listeners and as logged events. A request
 * goes through buildScheduledNotification, which returns a Notification.Builder carrying its fire
 * time, interval and id in the builder extras. registerBuilder then hands the builder to
 * ScheduleThread, and registerWithAlarm saves it to a per-id SharedPreferences file and sets an
 * AlarmManager broadcast. When the broadcast arrives, handleBroadcast and handleIntent look the
 * builder up in pendingBuilders, or recover it from storage, and showNotification posts it. Static
 * fields hold listeners and notification events that arrive before an instance exists, and
 * applyConfiguration replays them. attachActivity, which runs inside applyConfiguration, creates
 * random and scheduleThread, so it must run before anything is scheduled.
 */
package com.albevex.sdk.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.albevex.sdk.PermissionRequest;
import com.albevex.sdk.PermissionRequestListener;
import com.albevex.sdk.AlbevexSDKEvent;
import com.albevex.sdk.AlbevexSDKManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The singleton Notification Manager class.
 * Get it via NotificationManager.getInstance()
 */
public class NotificationManager {
    /**
     * Shared logger for failed scheduling, recovery and permission calls, and for notifications
     * skipped because they expired.
     */
    public static final Logger LOGGER = Logger.getLogger(NotificationManager.class.getName());

    /**
     * Event names given to logPresentedEvent and logReceivedEvent.
     */
    public static final String EVENT_PRESENTED = "gjsdk_android_notif_presented";
    public static final String EVENT_RECEIVED = "gjsdk_android_notif_received";

    /**
     * Both constructors set this field and shutdown clears it. The static entry points test it for
     * null to decide whether to deliver an event now or buffer it in a static list.
     */
    @SuppressLint("StaticFieldLeak")
    public static NotificationManager instance = null;
    public static NotificationManager getInstance() { return instance; }

    /**
     * Any Message that reaches this handler throws. postToMainThread only posts Runnables, and
     * Handler runs a posted Runnable directly without calling handleMessage, so that path never
     * throws.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            throw new AssertionError("Unknown handler message received: " + msg.what);
        }
    };

    /**
     Expired notifications that fired less than this long ago are still shown.
    */
    public static final long EXPIRY_WINDOW_MS = 10 * 60 * 1000;

    /**
     * The {@link SharedPreferences} key used to store the channel IDs.
     */
    public static final String CHANNELS_PREFS_NAME = "ALBEVEX_NOTIFICATION_CHANNELS";
    /**
     * Key of the string set of channel IDs, used only below API 26. Each channel's own settings
     * live in a separate preferences file named by getChannelPrefsName.
     */
    public static final String CHANNEL_IDS_KEY = "ChannelIds";

    /**
     * The {@link SharedPreferences} key used to store the notification IDs.
     */
    public static final String IDS_PREFS_NAME = "ALBEVEX_NOTIFICATION_IDS";
    /**
     * Key of the set of scheduled ids, stored as decimal strings. Each id's saved notification
     * lives in its own file named by getNotificationPrefsName.
     */
    public static final String NOTIFICATION_IDS_KEY = "NotificationIds";


    // Bundle keys
    public static final String FIRE_TIME_KEY = "fireTime";
    /**
     * Int id kept in the builder or notification extras. Readers use -1 as the value for a missing
     * id.
     */
    public static final String ID_KEY = "id";
    public static final String DATA_KEY = "data";
    public static final String LARGE_ICON_KEY = "largeIcon";
    public static final String SMALL_ICON_KEY = "smallIcon";
    /**
     * Repeat interval in milliseconds. A missing or non-positive value marks a one-shot
     * notification.
     */
    public static final String REPEAT_INTERVAL_KEY = "repeatInterval";
    public static final String CHANNEL_ID_KEY = "channelId";
    /**
     * Extra that scheduleAlarmFor puts on the alarm broadcast intent. findNotificationFromIntent,
     * findStaleIds and handleBroadcast read it back from intents.
     */
    public static final String NOTIFICATION_ID_KEY = "notificationId";
    public static final String NOTIFICATION_KEY = "notification";
    /**
     * showNotification reads this with a default of true, so a notification without it is posted
     * even while the app is in the foreground.
     */
    public static final String SHOW_IN_FOREGROUND_KEY = "showInForeground";
    /**
     * Used both as the intent action and as the name of the int extra that carries the dismissed
     * id. handleBroadcast checks it only below API 23.
     */
    public static final String NOTIFICATION_DISMISSED_ACTION = "notificationDismissed";
    public static final String BIG_LARGE_ICON_KEY = "bigLargeIcon";
    public static final String BIG_PICTURE_KEY = "bigPicture";
    public static final String BIG_CONTENT_TITLE_KEY = "bigContentTytle";
    public static final String BIG_SUMMARY_TEXT_KEY = "bigSummaryText";
    public static final String BIG_CONTENT_DESCRIPTION_KEY = "bigContentDescription";
    public static final String BIG_SHOW_WHEN_COLLAPSED_KEY = "bigShowWhenCollapsed";
    public static final String OPEN_ACTIVITY_KEY = "openActivity";


    /**
     * Merges every element of from into to through addUnique, so nulls and duplicates are skipped
     * and the order of first appearance is kept. A null from returns to unchanged, and a null to
     * is created on the first element. Example: from [a, b] and to [b] gives [b, a].
     */
    public static <T> ArrayList<T> appendAll(ArrayList<T> from, ArrayList<T> to) {
        if (from == null)
            return to;

        final int size = from.size();
        for (int i = 0; i < size; ++i) {
            to = addUnique(from.get(i), to);
        }

        return to;
    }

    /**
     * The result may be a new list, so callers must assign it back. A null list becomes a fresh
     * one-element list, and a null value leaves the list untouched.
     */
    public static <T> ArrayList<T> addUnique(T value, ArrayList<T> list) {
        if (value == null)
            return list;

        if (list == null) {
            list = new ArrayList<>();
            list.add(value);
        } else if (!list.contains(value)) {
            list.add(value);
        }

        return list;
    }

    /**
     * Returns null once the last element is removed, so an empty listener or event list is always
     * stored as null. Callers test for null, never for isEmpty.
     */
    public static <T> ArrayList<T> removeUnique(T value, ArrayList<T> list) {
        if (value == null)
            return list;

        if (list != null && list.contains(value)) {
            list.remove(value);
            if (list.isEmpty())
                list = null;
        }

        return list;
    }

    /**
     * Holds listeners added while no instance exists. attachActivity moves them into listeners and
     * resets this field to null.
     */
    public static ArrayList<NotificationListener> pendingListeners = null;

    /**
     * Add custom notification listener.
     * Adds it to the listener list.
     */
    public static void addNotificationListener(NotificationListener listener) {
        // With no instance yet, the listener is parked and later merged by attachActivity.
        // Otherwise it goes straight into the live list.
        if (instance == null) {
            pendingListeners = addUnique(listener, pendingListeners);
        } else {
            instance.addListener(listener);
        }
    }

    /**
     * Remove custom notification listener.
     * Removes it from the listener list.
     */
    public static void removeNotificationListener(NotificationListener listener) {
        if (instance == null) {
            pendingListeners = removeUnique(listener, pendingListeners);
        } else {
            instance.removeListener(listener);
        }
    }

    /**
     * Null when no listeners are registered. The notify methods read the size once and then
     * iterate by index.
     */
    public ArrayList<NotificationListener> listeners = null;
    public final void addListener(NotificationListener listener) {
        listeners = addUnique(listener, listeners);
    }

    public final void removeListener(NotificationListener listener) {
        listeners = removeUnique(listener, listeners);
    }

    /**
     * Intent of the activity passed to the first onLaunch call that found no launch data. It is
     * set even when that intent carries no notification, and applyConfiguration later makes it the
     * current intent.
     */
    public static Intent launchIntent = null;
    public static NotificationIntentData launchNotificationData = null;

    /**
     * Events that arrive while no instance exists. applyConfiguration replays them through
     * notifyPresented and notifyReceived and then sets the lists to null.
     */
    public static ArrayList<NotificationIntentData> presentedNotifications = null;
    public static ArrayList<NotificationIntentData> receivedNotifications = null;

    public Context context = null;
    public Activity activity = null;
    public Class<?> activityClass = null;
    /**
     * Copied from the configuration. When false, canScheduleExact returns false whatever the API
     * level or permission.
     */
    public boolean exactScheduleSupported = true;

    /**
     * Gates for logged events. Launch events are logged by default, while plain presented and
     * received events are logged only when the configuration enables them.
     */
    public boolean sendLaunchedEnabled = true;
    public boolean sendPresentedEnabled = false;
    public boolean sendReceivedEnabled = false;

    /**
     * Last intent handed to setIntent or onLaunch. setIntent compares it by identity so that the
     * same Intent object is reported only once.
     */
    public Intent currentIntent = null;
    /**
     * Ids of posted notifications, kept only below API 23, where getActiveNotifications is not
     * available. Every access is wrapped in synchronized (this), and a dismissal broadcast removes
     * the id again.
     */
    public HashSet<Integer> deliveredIds = null;
    /**
     * Maps an id to the builder for a scheduled notification. It is read and changed from the
     * calling thread and from the AsyncTask in handleIntent, and generateNotificationId uses its
     * keys to avoid reusing an id.
     */
    public ConcurrentHashMap<Integer, Notification.Builder> pendingBuilders = null;
    /**
     * Null until attachActivity creates it, so generateNotificationId needs an attached activity
     * first.
     */
    public Random random;
    public ScheduleThread scheduleThread = null;

    /**
     * Non-null only while callbacks are registered on the Application, which keeps registration to
     * one at a time.
     */
    public ActivityCallbacks lifecycleCallbacks = null;
    public static NotificationIntentData getLaunchNotificationIntent() { return launchNotificationData; }
    /**
     * Returns -1 when there is no launch notification. notifyReceived compares this value with the
     * received id to decide whether an event counts as a launch.
     */
    public static int getLaunchNotificationId() {
        final NotificationIntentData data = launchNotificationData;
        return data != null ? data.id : -1;
    }

    // If the launchNotificationData is not null, the launch has already been handled
    // and only the current intent is forwarded
    public static void onLaunch(final Activity activity) {
        // onLaunch treats the first intent that carries a notification as the launch. Later calls
        // only forward the intent to setIntent.
        final Intent intent = activity.getIntent();

        // If no instance exists here, the intent is neither recorded nor reported.
        // applyConfiguration later replays only the stored launch data.
        if (launchNotificationData != null) {
            if (instance != null)
                instance.setIntent(intent);
            return;
        }

        launchIntent = intent;

        final NotificationIntentData data = getIntentData(intent, activity.getApplicationContext());
        // This is set before notifyReceived runs, so getLaunchNotificationId already returns this
        // id and the event is marked as a launch.
        launchNotificationData = data;

        if (data != null) {
            if (instance != null) {
                // currentIntent is assigned directly rather than through setIntent. A later
                // setIntent with the same Intent object, such as from onActivityResumed, then
                // returns early instead of reporting the launch a second time.
                instance.currentIntent = launchIntent;
                instance.notifyReceived(data);
            }
        } else if (instance != null) {
            instance.setIntent(intent);
        }
    }

    /**
     * Converts a native notification into NotificationIntentData and drops it when either the
     * notification or the converted data is null. It then delivers the data or buffers it,
     * depending on whether an instance exists.
     */
    public static void onReceiveNotification(Notification notification) {
        if (notification == null)
            return;

        final NotificationIntentData data = NotificationIntentData.fromNativeNotification(notification);
        if (data == null)
            return;

        // addUnique keeps one copy of each buffered entry, as decided by the equals method of
        // NotificationIntentData.
        if (instance != null)
            instance.notifyReceived(data);
        else
            receivedNotifications = addUnique(data, receivedNotifications);
    }

    public static void onPresentNotification(Notification notification) {
        if (notification == null)
            return;

        final NotificationIntentData data = NotificationIntentData.fromNativeNotification(notification);
        if (data == null)
            return;

        if (instance != null)
            instance.notifyPresented(data);
        else
            presentedNotifications = addUnique(data, presentedNotifications);
    }

    /**
     * Registers on the Application taken from the activity's application context. A second call
     * does nothing while lifecycleCallbacks is set.
     */
    public final void registerLifecycleCallbacks(Activity activity) {
        if (lifecycleCallbacks != null)
            return;
        lifecycleCallbacks = new ActivityCallbacks(this);
        ((Application)activity.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public final void unregisterLifecycleCallbacks(Activity activity) {
        if (lifecycleCallbacks == null)
            return;
        ((Application)activity.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        lifecycleCallbacks = null;
    }

    /**
     * A null JSON serialization stops both the event and the listener calls. The event is logged
     * only when sendPresentedEnabled is set, but listeners always receive the JSON as a string.
     */
    public final void notifyPresented(NotificationIntentData data){
        if (data == null)
            return;

        final JSONObject json = data.serialize();
        if (json == null)
            return;

        if (sendPresentedEnabled)
            logPresentedEvent(json);

        if (listeners != null) {
            String content = AlbevexSDKManager.getJSONObjectString(json);
            final int size = listeners.size();
            for (int i = 0; i < size; ++i) {
                listeners.get(i).onPresentNotification(content);
            }
        }
    }

    public final void notifyReceived(NotificationIntentData data) {
        if (data == null)
            return;

        final JSONObject json = data.serialize();
        if (json == null)
            return;

        // Example: the app was opened from notification 42 and notification 42 is received. The
        // JSON then gets "launch": true and the event is logged with flag 4, even when
        // sendReceivedEnabled is false.
        final boolean isLaunch = data.id == getLaunchNotificationId();
        if (isLaunch) {
            // A failing put is ignored, so the data still goes out without the launch marker.
            try { json.put("launch", true); } catch (Exception e) {}
        }

        // Plain received events need sendReceivedEnabled. A launch is logged when either that flag
        // or sendLaunchedEnabled is set.
        if (sendReceivedEnabled || (isLaunch && sendLaunchedEnabled)) {
            logReceivedEvent(json, isLaunch);
        }

        if (listeners != null) {
            String content = AlbevexSDKManager.getJSONObjectString(json);
            final int size = listeners.size();
            for (int i = 0; i < size; ++i) {
                listeners.get(i).onReceiveNotification(content);
            }
        }
    }

    /**
     * instance is set before applyConfiguration because that method calls onLaunch, which reaches
     * the live instance only through the static field.
     */
    public NotificationManager(@NonNull NotificationConfiguration config) {
        instance = this;

        applyConfiguration(config);
    }

    /**
     * Creates deliveredIds and pendingBuilders but not random or scheduleThread.
     * generateNotificationId and registerBuilder therefore need a later attachActivity before they
     * can be used.
     */
    public NotificationManager(Context context) {
        instance = this;

        deliveredIds = new HashSet<>();
        if (pendingBuilders == null)
            pendingBuilders = new ConcurrentHashMap<>();

        this.context = context.getApplicationContext();
    }

    /**
     * The event carries the notification JSON and is handed to the SDK manager's logCache with
     * flag 8.
     */
    public final void logPresentedEvent(@NonNull  JSONObject json) {
        AlbevexSDKEvent event = new AlbevexSDKEvent(EVENT_PRESENTED);
        event.setJSONValue(json);
        event.setFlag(8);
        AlbevexSDKManager.logCache(event);
    }

    /**
     * Launch events use flag 4 and all other received events use flag 8.
     */
    public final void logReceivedEvent(@NonNull  JSONObject json, boolean launched) {
        AlbevexSDKEvent event = new AlbevexSDKEvent(EVENT_RECEIVED);
        event.setJSONValue(json);
        event.setFlag(launched ? 4 : 8);
        AlbevexSDKManager.logCache(event);
    }

    @NonNull
    public final PermissionRequest buildPermissionRequest(@Nullable NotificationPermissionRequest config) {
        // Builds the request from the attached activity, so this needs attachActivity to have run.
        // With a null config, the builder's own defaults apply for request code, texts and theme.
        PermissionRequest.Builder builder = new PermissionRequest.Builder(activity, new String[] { "android.permission.POST_NOTIFICATIONS" });
        if (config != null) {
            builder.setRequestCode(config.requestCode);
            builder.setRationaleText(config.rationaleText);
            builder.setRationaleAcceptText(config.rationaleAcceptText);
            builder.setRationaleDenyText(config.rationaleDenyText);
            builder.setRationaleTitleText(config.rationaleTitleText);
            builder.setTheme(config.theme);
        }
        return builder.build();
    }

    /**
     * Starts at 0 and adds a random step from 0 to 999 until the id is not a key of
     * pendingBuilders. Example: a first draw of 512 is taken, the next draw of 87 gives 599, which
     * is free and returned. A first draw that is free returns a value below 1000.
     */
    public final int generateNotificationId() {
        int id = 0;
        do {
            id += random.nextInt(1000);
        } while (pendingBuilders.containsKey(id));
        return id;
    }

    /**
     * Creates the singleton on first use. Later calls keep the same instance and only apply the
     * new configuration to it.
     */
    public static NotificationManager initialize(@NonNull NotificationConfiguration config) {
        if (instance == null) {
            instance = new NotificationManager(config);
        } else {
            instance.applyConfiguration(config);
        }
        return instance;
    }
    
    /**
     * NotificationHelper.getNotificationOrId yields either a ready Notification or the Integer id
     * of a scheduled one. A null result means the intent carries neither, and nothing happens.
     */
    public final void handleIntent(Intent intent) {
        final Object payload = NotificationHelper.getNotificationOrId(intent);
        if (payload == null)
            return;

        if (payload instanceof Notification) {
            // Fired notification
            Notification notification = (Notification) payload;
            // The id comes from the notification extras and falls back to -1 when the extra is
            // absent.
            int id = notification.extras.getInt(ID_KEY, -1);
            showNotification(id, notification);
        } else {
            // Scheduled notification, look up its builder by ID
            final Integer id = (Integer)payload;
            // The in-memory builder is used when this process still holds it. Otherwise the
            // builder is recovered from the stored preferences.
            Notification.Builder builder = pendingBuilders.get(id);
            if (builder != null) {
                buildAndShow(id, builder);
            } else {
                // Recovery runs on AsyncTask's executor, so buildAndShow and the presented
                // callbacks then run on that thread instead of the caller's.
                AsyncTask.execute(() -> {
                    final Notification.Builder recoveredBuilder = NotificationHelper.recoverBuilder(context, id);
                    if (recoveredBuilder == null) {
                        LOGGER.severe("Failed to recover builder, can't send notification");
                        return;
                    }

                    buildAndShow(id, recoveredBuilder);
                });
            }
        }
    }

    public static NotificationIntentData getIntentData(Intent intent, Context context) {
        Notification notification = findNotificationFromIntent(intent, context);
        return notification == null ? null : NotificationIntentData.fromNativeNotification(notification);
    }

    /**
     * Returns the notification linked to an intent, or null when the intent or context is null or
     * nothing can be resolved.
     */
    public static Notification findNotificationFromIntent(Intent intent, Context context) {
        if (intent == null || context == null)
            return null;

        // From API 23, a notification still on the status bar with the intent's id is returned as
        // is. If none matches, the method falls through to resolving the payload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && intent.hasExtra(NOTIFICATION_ID_KEY)) {
            Bundle extras = intent.getExtras();
            int id = extras.getInt(NOTIFICATION_ID_KEY, -1);

            final android.app.NotificationManager manager = NotificationHelper.getNotificationManager(context);
            for (StatusBarNotification sbn : manager.getActiveNotifications()) {
                if (sbn.getId() == id)
                    return sbn.getNotification();
            }
        }

        Object payload = resolveIntentPayload(intent, context);
        if (payload == null)
            return null;

        // A builder payload is built into a new Notification here, so the result is not the
        // instance that was posted.
        return (payload instanceof Notification) ? (Notification)payload : ((Notification.Builder)payload).build();
    }

    /**
     * Returns a Notification, a Notification.Builder, or null. An Integer id is resolved to the
     * live instance's builder first, then to one recovered from storage, which may be null.
     */
    public static Object resolveIntentPayload(Intent intent, Context context) {
        final Object payload = NotificationHelper.getNotificationOrId(intent);
        if (payload instanceof Integer) {
            Integer id = (Integer)payload;
            Object builder = instance != null ? instance.pendingBuilders.get(id) : null;
            return builder != null ? builder : NotificationHelper.recoverBuilder(context, id);
        }
        return payload;
    }

    /**
     * Loads every builder listed in the stored id set. Each entry is stored either as a builder or
     * as a Notification, which is turned into a builder. Ids whose entry cannot be loaded are
     * dropped from the id set and their files are cleared, so only loadable builders are returned.
     * The order follows the set's iteration order.
     */
    public final synchronized List<Notification.Builder> loadScheduledBuilders() {
        Set<String> ids = getNotificationIds();
        List<Notification.Builder> result = new ArrayList<>();
        Set<String> idsToClear = new HashSet<>();
        for (String id : ids) {
            SharedPreferences prefs = context.getSharedPreferences(NotificationHelper.getNotificationPrefsName(id), Context.MODE_PRIVATE);
            Notification.Builder builder = null;
            Object stored = NotificationHelper.loadNotification(context, prefs);
            if (stored != null) {
                if (stored instanceof Notification.Builder) {
                    builder = (Notification.Builder)stored;
                } else {
                    builder = NotificationHelper.builderFromNotification(context, (Notification)stored);
                }
            }
            if (builder != null) {
                result.add(builder);
            } else {
                idsToClear.add(id);
            }
        }
        if (!idsToClear.isEmpty()) {
            // The set from getStringSet is copied before being changed, because SharedPreferences
            // forbids modifying the set instance it returns.
            Set<String> newIds = new HashSet<>(ids);
            for (String id : idsToClear) {
                newIds.remove(id);
                clearNotificationPrefs(id);
            }
            saveNotificationIds(newIds);
        }
        return result;
    }

    public final synchronized void saveNotificationPrefs(Notification notification, boolean rich) {
        Bundle extras = notification.extras;
        // The file name comes from the id in the extras. A notification without an id is stored
        // under "-1". The stored id set is not touched here; purgeStaleIds rewrites it.
        String id = Integer.toString(extras.getInt(ID_KEY, -1));
        SharedPreferences prefs = context.getSharedPreferences(NotificationHelper.getNotificationPrefsName(id), Context.MODE_PRIVATE);
        NotificationHelper.saveNotification(prefs, notification, rich);
    }

    public final synchronized void clearNotificationPrefs(String id) {
        SharedPreferences prefs = context.getSharedPreferences(NotificationHelper.getNotificationPrefsName(id), Context.MODE_PRIVATE);
        // apply writes asynchronously, so a read right after may still see the old entries through
        // a different path.
        prefs.edit().clear().apply();
    }

    public final synchronized Set<String> getNotificationIds() {
        SharedPreferences prefs = context.getSharedPreferences(IDS_PREFS_NAME, Context.MODE_PRIVATE);
        // Returns the stored set itself, or a new empty set when none is stored. Callers must copy
        // it before changing it.
        return prefs.getStringSet(NOTIFICATION_IDS_KEY, new HashSet<>());
    }

    public final synchronized void saveNotificationIds(Set<String> ids) {
        // clear() drops the whole file first, so the given set fully replaces the previous one.
        SharedPreferences.Editor editor = context.getSharedPreferences(IDS_PREFS_NAME, Context.MODE_PRIVATE).edit().clear();
        editor.putStringSet(NOTIFICATION_IDS_KEY, ids);
        editor.apply();
    }

    public final void createChannelGroup(String id, String name, String description) {
        if (NotificationHelper.isNullOrEmpty(id))
            return;

        final int sdkVersion = Build.VERSION.SDK_INT;
        // Channel groups exist only from API 26. Below that, this method stores nothing, unlike
        // createChannel.
        if (sdkVersion >= Build.VERSION_CODES.O) {
            NotificationChannelGroup group = new NotificationChannelGroup(id, name);
            // NotificationChannelGroup.setDescription needs API 28, so on API 26 and 27 the
            // description is left out.
            if (sdkVersion >= Build.VERSION_CODES.P) {
                group.setDescription(description);
            }

            final android.app.NotificationManager manager = NotificationHelper.getNotificationManager(context);
            manager.createNotificationChannelGroup(group);
        }
    }

    public final void createChannel(String id, String name, int importance, String description,
                               boolean lights, boolean vibration, boolean bypassDnd,
                               boolean badge, long[] vibrationPattern, int lockscreenVisibility,
                               String group) {
        // From API 26, a real system channel is created. Below that, the settings go to
        // SharedPreferences, where NotificationHelper.getChannels and deleteNotificationChannel
        // read them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            channel.enableLights(lights);
            channel.setBypassDnd(bypassDnd);
            channel.setShowBadge(badge);

            // setVibrationPattern also switches vibration on or off by the pattern, so it goes
            // first and only with a pattern; the flag is applied after it.
            if (vibrationPattern != null)
                channel.setVibrationPattern(vibrationPattern);
            channel.enableVibration(vibration);
            channel.setLockscreenVisibility(lockscreenVisibility);
            channel.setGroup(group);

            final android.app.NotificationManager manager = NotificationHelper.getNotificationManager(context);
            manager.createNotificationChannel(channel);
            return;
        }

        // Before API 26 there are no channels, storing them in the Shared Preferences instead

        SharedPreferences prefs = context.getSharedPreferences(CHANNELS_PREFS_NAME, Context.MODE_PRIVATE);
        // The stored set is copied before the new id is added, because the returned instance must
        // not be modified. Adding an existing id leaves the set unchanged.
        Set<String> ids = new HashSet<>(prefs.getStringSet(CHANNEL_IDS_KEY, new HashSet<>()));
        ids.add(id);
        SharedPreferences.Editor editor = prefs.edit().clear();
        editor.putStringSet(CHANNEL_IDS_KEY, ids);
        editor.apply();

        // Each channel gets its own file, so a second call with the same id overwrites that
        // channel's values.
        editor = context.getSharedPreferences(NotificationHelper.getChannelPrefsName(id), Context.MODE_PRIVATE).edit();
        editor.putString("title", name);
        editor.putInt("importance", importance);
        editor.putString("description", description);
        editor.putBoolean("enableLights", lights);
        editor.putBoolean("enableVibration", vibration);
        editor.putBoolean("canBypassDnd", bypassDnd);
        editor.putBoolean("canShowBadge", badge);
        // Arrays.toString gives "[0, 250]" for {0, 250} and "null" for a null pattern.
        editor.putString("vibrationPattern", Arrays.toString(vibrationPattern));
        editor.putInt("lockscreenVisibility", lockscreenVisibility);
        editor.putString("group", group);
        editor.apply();
    }

    /**
     * Assigns an id, stamps the extras, and passes the builder to ScheduleThread. The returned id
     * is what callers later use to cancel the notification or query its status.
     */
    public final int registerBuilder(Notification.Builder builder, boolean rich) {
        // Schedule notification
        Bundle extras = builder.getExtras();
        int id;
        // buildScheduledNotification stores ID_KEY only for a non-negative id. When it was called
        // with -1, a new id is generated here and written into the extras.
        if (extras.containsKey(ID_KEY)) {
            id = extras.getInt(ID_KEY, -1);
        } else {
            id = generateNotificationId();
            extras.putInt(ID_KEY, id);
        }
        if (activityClass != null) {
            extras.putString(OPEN_ACTIVITY_KEY, activityClass.getName());
        }

        // putIfAbsent leaves an existing builder in place, so firstEntry is false for a repeated
        // id such as an update. The old builder stays mapped until a later put, such as the one in
        // scheduleAlarmFor, replaces it.
        boolean firstEntry = pendingBuilders.putIfAbsent(id, builder) == null;
        scheduleThread.schedule(id, builder, rich, firstEntry);
        return id;
    }

    /**
     * An id of -1 means no id goes into the extras, so registerBuilder generates one.
     */
    public final Notification.Builder buildNotification(NotificationData notificationData, String channelId) {
        return buildScheduledNotification(notificationData, channelId, -1);
    }

    /**
     * Returns null when the fire time is missing or not positive, or when createBuilder fails.
     * Otherwise it returns a builder whose extras carry everything that scheduling and display
     * read back.
     */
    public final Notification.Builder buildScheduledNotification(NotificationData notificationData, String channelId, int id) {
        final Date fireTimeDate = notificationData.fireTime;
        if (fireTimeDate == null) {
            LOGGER.severe("Failed to schedule notification, it did not contain a valid FireTime");
            return null;
        }

        final long fireTime = fireTimeDate.getTime();
        if (fireTime <= 0) {
            LOGGER.severe("Failed to schedule notification, it did not contain a valid FireTime");
            return null;
        }

        final Notification.Builder builder = NotificationHelper.createBuilder(context, channelId);
        if (builder == null)
            return null;

        NotificationHelper.setIcon(builder, SMALL_ICON_KEY, notificationData.smallIcon);

        if (!NotificationHelper.isNullOrEmpty(notificationData.largeIcon)) {
            NotificationHelper.setIcon(builder, LARGE_ICON_KEY, notificationData.largeIcon);
        }

        // Set the title and subtitle
        if (!NotificationHelper.isNullOrEmpty(notificationData.title)) {
            builder.setContentTitle(notificationData.title);
        }

        if (!NotificationHelper.isNullOrEmpty(notificationData.text)) {
            builder.setContentText(notificationData.text);
        }

        if (notificationData.autoCancel) {
            builder.setAutoCancel(true);
        }

        // A number of 0 is still set. Only negative values are skipped.
        if (notificationData.number >= 0) {
            builder.setNumber(notificationData.number);
        }

        switch (notificationData.notificationStyle) {
            case BIG_PICTURE_STYLE:
                final BigPictureStyle settings = notificationData.bigPictureStyle;
                if (settings != null) {
                    NotificationHelper.setBigPictureStyle(builder, settings.largeIcon, settings.picture,
                            settings.contentTitle, settings.summaryText, settings.contentDescription,
                            settings.showWhenCollapsed);
                }
                break;

            // The expanded text reuses the content text rather than a separate field.
            case BIG_TEXT_STYLE:
                final Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
                bigTextStyle.bigText(notificationData.text);
                builder.setStyle(bigTextStyle);
                break;
        }

        // customTime changes only the timestamp shown on the notification. The alarm still uses
        // the fire time stored in FIRE_TIME_KEY.
        Date customTime = notificationData.customTime;
        long showAt = customTime != null ? customTime.getTime() : fireTime;
        builder.setWhen(showAt);

        // Set the group key
        String key = notificationData.group;
        if (!NotificationHelper.isNullOrEmpty(key)) {
            builder.setGroup(key);
        }

        if (notificationData.groupSummary) {
            builder.setGroupSummary(true);
        }

        key = notificationData.sortKey;
        if (!NotificationHelper.isNullOrEmpty(key)) {
            builder.setSortKey(key);
        }

        if (notificationData.showTimestamp) {
            builder.setShowWhen(true);
        }

        // A color of 0 counts as not set, so fully transparent black cannot be chosen as the
        // accent color.
        if (notificationData.color != 0) {
            NotificationHelper.setColor(builder, notificationData.color);
        }

        if (notificationData.usesStopwatch) {
            NotificationHelper.setUsesChronometer(builder, true);
        }

        GroupAlertBehavior groupAlertBehavior = notificationData.groupAlertBehaviour;
        // ALL is skipped, so the builder keeps its default group alert behavior.
        if (groupAlertBehavior != GroupAlertBehavior.ALL) {
            NotificationHelper.setGroupAlertBehavior(builder, groupAlertBehavior.getValue());
        }

        Bundle extras = builder.getExtras();
        if (extras != null) {
            final long interval = notificationData.repeatInterval;
            // Only a positive interval is stored. With no interval stored, the notification is
            // treated everywhere as one-shot.
            if (interval > 0)
                extras.putLong(REPEAT_INTERVAL_KEY, interval);

            extras.putLong(FIRE_TIME_KEY, fireTime);
            extras.putBoolean(SHOW_IN_FOREGROUND_KEY, notificationData.showInForeground);

            key = notificationData.intentData;
            if (!NotificationHelper.isNullOrEmpty(key))
                extras.putString(DATA_KEY, key);

            if (activityClass != null) {
                extras.putString(OPEN_ACTIVITY_KEY, activityClass.getName());
            }
            // Id 0 is stored as a valid id, and only negative ids are left out.
            if (id >= 0) {
                extras.putInt(ID_KEY, id);
            }
        }

        return builder;
    }

    /**
     * FLAG_NO_CREATE returns the existing broadcast PendingIntent for this request code or null
     * without creating one. When it exists, the alarm and the PendingIntent are both cancelled.
     */
    public final void cancelAlarm(int id) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        PendingIntent pendingIntent = NotificationHelper.getPendingBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = NotificationHelper.getAlarmManager(context);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    public final boolean canUseExactAlarms() {
        AlarmManager alarmManager = NotificationHelper.getAlarmManager(context);
        return canScheduleExact(alarmManager);
    }

    /**
     * Returns false when disabled by configuration or below API 23, true on API 23 to 30, and from
     * API 31 whatever AlarmManager.canScheduleExactAlarms reports.
     */
    public final boolean canScheduleExact(AlarmManager alarmManager) {
        if (!exactScheduleSupported)
            return false;

        final int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.M)
            return false;

        return sdkVersion < Build.VERSION_CODES.S ||
                alarmManager.canScheduleExactAlarms();
    }

    /**
     * A non-positive interval gives a one-shot RTC_WAKEUP alarm, exact and allowed while idle when
     * permitted, otherwise set. A positive interval gives an inexact repeating alarm with that
     * period in milliseconds.
     */
    public final void scheduleAlarm(long interval, long fireTime, PendingIntent pendIntent) {
        AlarmManager alarmManager = NotificationHelper.getAlarmManager(context);
        if (interval <= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && canScheduleExact(alarmManager)) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireTime, pendIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, fireTime, pendIntent);
            }
        } else {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, fireTime, interval, pendIntent);
        }
    }

    /**
     * Maps the builder under its id, replacing any earlier one, and tags the intent with that id.
     * FLAG_UPDATE_CURRENT with the id as request code reuses an existing PendingIntent for the id
     * and refreshes its extras, so scheduling an id again updates its alarm instead of adding a
     * second one.
     */
    public final void scheduleAlarmFor(Notification.Builder builder, Intent intent, long fireTime) {
        Bundle extras = builder.getExtras();
        int id = extras.getInt(ID_KEY, -1);
        long interval = extras.getLong(REPEAT_INTERVAL_KEY, 0);
        pendingBuilders.put(id, builder);
        intent.putExtra(NOTIFICATION_ID_KEY, id);
        PendingIntent pendIntent = NotificationHelper.getPendingBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        scheduleAlarm(interval, fireTime, pendIntent);
    }

    /**
     * A builder without a positive fire time is skipped. A fire time in the past still schedules,
     * and AlarmManager delivers a past RTC alarm right away.
     */
    public final void rescheduleBuilder(Notification.Builder builder) {
        Bundle extras = builder.getExtras();
        long fireTime = extras.getLong(FIRE_TIME_KEY, 0);
        if (fireTime > 0) {
            Intent intent = NotificationHelper.createBroadcastIntent(context);
            scheduleAlarmFor(builder, intent, fireTime);
        }
    }

    public final void showNotification(int id, Notification notification) {
        boolean inForeground = notification.extras.getBoolean(SHOW_IN_FOREGROUND_KEY, true);
        // A notification is posted unless the app is in the foreground and SHOW_IN_FOREGROUND_KEY
        // is false. Example: with the flag false and the app open, nothing is posted, but the
        // alarm cleanup and the presented callback below still run.
        if (!NotificationHelper.isAppInForeground() || inForeground) {
            android.app.NotificationManager manager = NotificationHelper.getNotificationManager(context);
            manager.notify(id, notification);

            // deliveredIds stands in for getActiveNotifications, which needs API 23.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                synchronized (this) {
                    deliveredIds.add(id);
                }
            }
        }

        long interval = notification.extras.getLong(REPEAT_INTERVAL_KEY, 0);
        // A one-shot notification has fired for good, so its alarm is cancelled and its builder
        // removed. A repeating one keeps both for the next firing. The stored preferences are left
        // for purgeStaleIds.
        if (interval <= 0) {
            cancelAlarm(id);
            pendingBuilders.remove(id);
        }

        // The presented callback runs only with an attached activity. Without one, the event is
        // neither reported nor buffered here.
        if (activity != null) {
            NotificationIntentData data = NotificationIntentData.fromNativeNotification(notification);
            notifyPresented(data);
        }
    }

    /**
     * Builds with activityClass as the target to open. A null build result means nothing is posted
     * and the builder stays in pendingBuilders.
     */
    public final void buildAndShow(int id, Notification.Builder builder) {
        Notification notification = NotificationHelper.buildNotification(activityClass, context, builder);
        if (notification == null)
            return;

        showNotification(id, notification);
    }

    /**
     * Returns the ids from oldSet that no longer have a pending alarm broadcast, are not on
     * screen, and did not open the current activity. Example: oldSet {3, 7, 9}, alarms gone for 7
     * and 9, and 9 still on the status bar gives {7}. Each entry must parse as an int.
     */
    public final Set<String> findStaleIds(Set<String> oldSet) {
        Intent intent = NotificationHelper.createBroadcastIntent(context);
        HashSet<String> toRemove = new HashSet<String>();

        for(String idString : oldSet) {
            int id = Integer.parseInt(idString);
            if (NotificationHelper.getPendingBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE) == null)
                toRemove.add(idString);
        }

        // Below API 23, the locally tracked deliveredIds stand in for the status bar query.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            synchronized (this) {
                for(Integer id: deliveredIds){
                    toRemove.remove(String.valueOf(id));
                }
            }
        } else {
            android.app.NotificationManager manager = NotificationHelper.getNotificationManager(context);
            for (StatusBarNotification sbn : manager.getActiveNotifications()) {
                toRemove.remove(String.valueOf(sbn.getId()));
            }
        }

        // The id in the current activity's intent is kept so that the notification which opened
        // the app can still be resolved from that intent.
        if (activity != null) {
            Intent currentIntent = activity.getIntent();
            if (currentIntent.hasExtra(NOTIFICATION_ID_KEY)) {
                int currentIntentId = currentIntent.getExtras().getInt(NOTIFICATION_ID_KEY, -1);
                toRemove.remove(String.valueOf(currentIntentId));
            }
        }

        return toRemove;
    }

    public boolean isInitalized() {
        return activity != null;
    }

    public void postToMainThread(Runnable r) {
        mainHandler.post(r);
    }

    /**
     * Clears the static instance and launch data, so the next onLaunch treats its intent as a new
     * launch. launchIntent, pendingListeners and presentedNotifications are left as they are.
     */
    public void shutdown() {
        unregisterLifecycleCallbacks(activity);

        instance = null;
        receivedNotifications = null;
        launchNotificationData = null;
    }

    public Activity getActivity() { return activity; }

    /**
     * Resumes of activities other than the attached one are ignored.
     */
    public void onActivityResumed(@NonNull Activity activity) {
        if (this.activity != activity)
            return;

        setIntent(activity.getIntent());
    }

    /**
     * Each new Intent object that carries a notification is reported once through notifyReceived.
     * An intent without one only becomes the current intent.
     */
    public void setIntent(Intent intent) {
        // Compare to the instance using ==, not equals()
        if (currentIntent == intent) {
            return;
        }
        currentIntent = intent;

        final NotificationIntentData data = getIntentData(intent, context);
        if (data == null)
            return;

        notifyReceived(data);
    }

    public boolean requestPermission(@Nullable JSONObject request, @Nullable NotificationPermissionRequestListener listener) {
        final NotificationPermissionRequest permissionRequest = new NotificationPermissionRequest.Builder()
                .setData(request)
                .build();

        return requestPermission(permissionRequest, listener);
    }

    public boolean requestPermission(@Nullable NotificationPermissionRequestListener listener) {
        return requestPermission((NotificationPermissionRequest)null, listener);
    }

    /**
     * The permission listener is built only when a listener is given, and it reports only the
     * first result code. The return value is whatever the SDK manager's requestPermissions
     * returns.
     */
    public boolean requestPermission(@Nullable NotificationPermissionRequest config, @Nullable NotificationPermissionRequestListener listener) {
        PermissionRequestListener permissionListener = null;
        if (listener != null) {
            permissionListener = new PermissionRequestListener() {
                @Override
                public void onRequestPermissionsResult(@Nullable int[] results) {
                    // An empty or null result counts as PackageManager.PERMISSION_DENIED.
                    final int result = results != null && results.length > 0 ? results[0] : PackageManager.PERMISSION_DENIED;
                    listener.onRequestNotificationPermissionsResult(result);
                }
            };
        }
        return AlbevexSDKManager.requestPermissions(buildPermissionRequest(config), permissionListener);
    }

    /**
     * The order matters. The flags are set first so the replays below log with the new settings,
     * and attachActivity must set context and the data structures before anything reads them.
     */
    public void applyConfiguration(@NonNull NotificationConfiguration config) {
        exactScheduleSupported = config.supportExactScheduling;
        sendLaunchedEnabled = config.sendNotificationLaunched;
        sendPresentedEnabled = config.sendNotificationPresented;
        sendReceivedEnabled = config.sendNotificationReceived;

        attachActivity(config.activity, config.openActivityName);

        // Resetting first means that a launch intent handled by an earlier configuration does not
        // block setIntent later.
        currentIntent = null;
        Intent intent = launchIntent;
        if (intent != null) {
            currentIntent = intent;

            NotificationIntentData data = launchNotificationData;
            if (data != null) {
                notifyReceived(data);
            }
        }

        // Events buffered while no instance existed are replayed, presented ones before received
        // ones, and each list is then set to null.
        if (presentedNotifications != null) {
            final int size = presentedNotifications.size();
            for (int i = 0 ; i < size; ++i) {
                notifyPresented(presentedNotifications.get(i));
            }

            presentedNotifications = null;
        }

        if (receivedNotifications != null) {
            final int size = receivedNotifications.size();
            for (int i = 0 ; i < size; ++i) {
                notifyReceived(receivedNotifications.get(i));
            }

            receivedNotifications = null;
        }

        // If launch data already exists, this only calls setIntent. That call returns early when
        // the activity's intent is the same object as launchIntent, so the launch is not reported
        // twice.
        onLaunch(activity);
        registerLifecycleCallbacks(activity);

        // The restart receiver component is enabled here but never disabled, so it stays enabled
        // after a later configuration turns the option off.
        if (config.rescheduleOnRestart) {
            ComponentName receiver = new ComponentName(context, NotificationRestartReceiver.class);
            PackageManager pm = context.getPackageManager();

            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }

        // Channels
        ArrayList<NotificationChannelGroupData> channelGroups = config.channelGroups;
        // Groups are registered before channels, so a group already exists when a channel names
        // it.
        if (channelGroups != null) {
            final int count = channelGroups.size();
            for (int i = 0; i < count; ++i)
                registerNotificationChannelGroup(channelGroups.get(i));
        }

        ArrayList<NotificationChannelData> channels = config.channels;
        if (channels != null) {
            final int count = channels.size();
            for (int i = 0; i < count; ++i)
                registerNotificationChannel(channels.get(i));
        }
    }

    public void attachActivity(@NonNull Activity activity, @Nullable String openActivityName) {
        this.activity = activity;
        this.context = activity.getApplicationContext();

        // A name that fails to load sets activityClass to null, so the fallback below uses the
        // given activity. An empty name keeps whatever class an earlier call set.
        if (!NotificationHelper.isNullOrEmpty(openActivityName)) {
            try {
                activityClass = Class.forName(openActivityName);
            } catch (ClassNotFoundException e) {
                activityClass = null;
            }
        }

        // Fall back to the given activity
        if (activityClass == null) {
            activityClass = activity.getClass();
        }

        // Copy received listeners
        if (pendingListeners != null) {
            // Pending listeners join the live list with duplicates skipped, and the pending list
            // is then reset.
            listeners = appendAll(pendingListeners, listeners);
            pendingListeners = null;
        }

        // These structures are created only when missing, so a repeated configuration keeps the
        // scheduled builders and delivered ids.
        if (deliveredIds == null)
            deliveredIds = new HashSet<>();

        if (pendingBuilders == null)
            pendingBuilders = new ConcurrentHashMap<>();

        if (random == null)
            random = new Random();

        // A thread that has finished cannot be started again, so it is replaced with a new one.
        if (scheduleThread == null || !scheduleThread.isAlive()) {
            scheduleThread = new ScheduleThread(this);
        }

        // Restore the stored notifications first
        boolean allKept = rescheduleStored();
        // rescheduleStored returns false when any stored builder was expired or unusable.
        // rescheduleExpired is then queued on the thread, which has not been started at this
        // point.
        if (!allKept) {
            // Reschedule expired notifications
            scheduleThread.requestRescheduleExpired();
        }

        // The thread is started only after the requests are queued.
        if (!scheduleThread.isAlive()) {
            scheduleThread.start();
        }
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void handleBroadcast(Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&
                NOTIFICATION_DISMISSED_ACTION.equals(intent.getAction())) {
            // Negative ids are ignored; 0 is a valid id.
            int id = intent.getIntExtra(NOTIFICATION_DISMISSED_ACTION, -1);
            // Only the pre-23 tracking set is updated for a dismissal. Any other broadcast, and
            // every broadcast on API 23 and above, goes to handleIntent.
            if (id >= 0) {
                synchronized (this) {
                    deliveredIds.remove(id);
                }
            }
        } else {
            handleIntent(intent);
        }
    }

    public boolean rescheduleStored() {
        List<Notification.Builder> scheduledBuilders = loadScheduledBuilders();
        // Returns true when nothing is stored or every stored builder is kept. Kept builders are
        // only placed in pendingBuilders, and no alarm is set here.
        if (scheduledBuilders.isEmpty())
            return true; // true, no need to to reschedule expired

        boolean hadStale = false;
        final Date now = Calendar.getInstance().getTime();

        for (Notification.Builder builder : scheduledBuilders) {
            try {
                Bundle extras = builder.getExtras();
                long fireTime = extras.getLong(FIRE_TIME_KEY, 0);
                if (fireTime > 0) {
                    int id = extras.getInt(ID_KEY, -1);
                    if (id >= 0) {
                        Date fireTimeDate = new Date(fireTime);
                        long interval = extras.getLong(REPEAT_INTERVAL_KEY, 0);

                        // Keep notifications that are still in the future or repeat
                        if (fireTimeDate.after(now) || interval > 0) {
                            // Future or repeating builders go back into the map under their id.
                            // Example: a one-shot due in one hour is kept, while one that fired an
                            // hour ago falls through and marks the result as false.
                            pendingBuilders.put(id, builder);
                            continue;
                        }
                        LOGGER.log(Level.INFO, "Notification expired, not rescheduling, ID: " + id);
                    }
                }
            } catch (Exception e) {
                LOGGER.severe("Failed to reschedule notification: " + e.getMessage());
                continue;
            }
            // Reached for a builder with no fire time, a negative id, or a one-shot fire time in
            // the past. A builder whose read threw skips this step through continue and does not
            // count as stale.
            hadStale = true;
        }

        return !hadStale;
    }

    public void rescheduleExpired() {
        // Reads storage again rather than pendingBuilders, so builders that rescheduleStored did
        // not keep are handled here too.
        List<Notification.Builder> scheduledBuilders = loadScheduledBuilders();
        if (scheduledBuilders.isEmpty())
            return; // nothing to do

        final Date now = Calendar.getInstance().getTime();

        for (Notification.Builder builder : scheduledBuilders) {
            try {
                Bundle extras = builder.getExtras();
                long fireTime = extras.getLong(FIRE_TIME_KEY, 0);
                if (fireTime <= 0)
                    continue;

                int id = extras.getInt(ID_KEY, -1);
                if (id < 0)
                    continue;

                Date fireTimeDate = new Date(fireTime);
                long interval = extras.getLong(REPEAT_INTERVAL_KEY, 0);

                // Reschedule notifications that are still in the future or repeat,
                // show the recently expired ones
                if (fireTimeDate.after(now) || interval > 0) {
                    // Future or repeating builders get their alarm set again from the stored fire
                    // time.
                    rescheduleBuilder(builder);
                } else {
                    long diff = now.getTime() - fireTime;
                    // Example: a one-shot that fired four minutes ago has a diff of 240000, below
                    // 600000, so it is shown now. One that fired eleven minutes ago is only
                    // logged.
                    if (diff < EXPIRY_WINDOW_MS) {
                        buildAndShow(id, builder);
                    } else {
                        LOGGER.log(Level.INFO, "Notification expired, not rescheduling, ID: " + id);
                    }
                }

            } catch (Exception e) {
                LOGGER.severe("Failed to reschedule notification: " + e.getMessage());
            }
        }
    }

    /**
     * Ignores a null or empty id. Below API 26, it deletes each stored channel whose group equals
     * the id.
     */
    public void deleteNotificationChannelGroup(String id) {
        if (NotificationHelper.isNullOrEmpty(id))
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final android.app.NotificationManager manager = NotificationHelper.getNotificationManager(context);
            manager.deleteNotificationChannelGroup(id);
        } else {
            // Before API 26, delete the stored channels belonging to the group
            final ChannelSettings[] infos = NotificationHelper.getChannels(context);
            if (infos != null) {
                for(ChannelSettings c: infos) {
                    if (id.equals(c.group)) {
                        deleteNotificationChannel(c.id);
                    }
                }
            }
        }
    }

    /**
     * Below API 26, an id that is not stored does nothing. Otherwise the id is dropped from the
     * stored set and the channel's own file is cleared.
     */
    public void deleteNotificationChannel(String id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final android.app.NotificationManager manager = NotificationHelper.getNotificationManager(context);
            manager.deleteNotificationChannel(id);
            return;
        }

        SharedPreferences channelsPrefs =
                context.getSharedPreferences(CHANNELS_PREFS_NAME, Context.MODE_PRIVATE);

        Set<String> ids = channelsPrefs.getStringSet(CHANNEL_IDS_KEY, new HashSet<>());
        if (!ids.contains(id)) {
            return;
        }

        // The stored set is copied because the instance returned by getStringSet must not be
        // modified.
        Set<String> newIds = new HashSet<>(ids);
        newIds.remove(id);
        SharedPreferences.Editor editor = channelsPrefs.edit().clear();
        editor.putStringSet(CHANNEL_IDS_KEY, newIds);
        editor.apply();

        SharedPreferences prefs = context.getSharedPreferences(NotificationHelper.getChannelPrefsName(id), Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    public boolean checkIfPendingNotificationIsRegistered(int id) {
        // The intent is created from the attached activity, so this needs attachActivity to have
        // run.
        Intent intent = new Intent(activity, NotificationBroadcastReceiver.class);
        PendingIntent pendingIntent = NotificationHelper.getPendingBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE);
        return pendingIntent != null;
    }

    public void cancelScheduledNotification(int id) {
        // We can't react on the result immediately, the operation is not synchronous
        scheduleThread.cancel(id);
    }

    /**
     * Removes only a posted notification. Its alarm and stored entry are left.
     */
    public void cancelDisplayedNotification(int id) {
        android.app.NotificationManager manager = NotificationHelper.getNotificationManager(context);
        manager.cancel(id);
    }

    public void cancelAllScheduledNotifications() {
        // We can't react on the result immediately, the operation is not synchronous
        scheduleThread.cancelAll();
    }

    public void cancelAllDisplayedNotifications() {
        android.app.NotificationManager manager = NotificationHelper.getNotificationManager(context);
        manager.cancelAll();
    }

    public boolean isUsingExactSchedule() {
        return canUseExactAlarms();
    }

    /**
     * Exact alarm permission exists only from API 31. If starting the settings screen fails, the
     * error is logged and the call returns normally.
     */
    public void requestExactSchedule() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return;

        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            activity.startActivity(intent);
        } catch (Exception e) {
            LOGGER.severe("Can't request exact schedule: " + e.getMessage());
        }
    }

    public boolean isIgnoringBatteryOptimizations() {
        // Below API 23 there is no battery optimization exemption, so this reports false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        PowerManager powerManager = NotificationHelper.getPowerManager(context);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public void requestIgnoreBatteryOptimizations() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            activity.startActivity(intent);
        } catch (Exception e) {
            LOGGER.severe("Can't request ignore battery optimizations: " + e.getMessage());
        }
    }

    public void showNotificationSettings() {
        showNotificationSettings(null);
    }

    /**
     * Below API 26, the app details screen opens. From API 26, a null or empty channelId opens the
     * app's notification settings and any other value opens that channel's settings. Needs an
     * attached activity.
     */
    public void showNotificationSettings(String channelId) {
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else {
            if (channelId == null || channelId.isEmpty()) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            } else {
                intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            }

            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public void registerNotificationChannelGroup(NotificationChannelGroupData group) {
        // A missing id or name logs an error and registers nothing.
        if (NotificationHelper.isNullOrEmpty(group.id)) {
            LOGGER.severe("Notification channel group ID is not specified.");
            return;
        }

        if (NotificationHelper.isNullOrEmpty(group.name)) {
            LOGGER.severe("Notification channel group name is not specified.");
            return;
        }

        createChannelGroup(group.id, group.name, group.description);
    }

    /**
     * Without an id or name the channel is skipped with a log entry. Otherwise the enum importance
     * and lock screen visibility are passed as their int values.
     */
    public void registerNotificationChannel(NotificationChannelData data) {
        if (NotificationHelper.isNullOrEmpty(data.id)) {
            LOGGER.severe("Cannot register notification channel, the channel ID is not specified.");
            return;
        }

        if (NotificationHelper.isNullOrEmpty(data.name)) {
            LOGGER.severe(String.format("Cannot register notification channel: %s , the channel Name is not set.", data.id));
            return;
        }

        createChannel(
                data.id,
                data.name,
                data.importance.getValue(),
                data.description,
                data.enableLights,
                data.enableVibration,
                data.canBypassDnd,
                data.canShowBadge,
                data.vibrationPattern,
                data.lockScreenVisibility.getValue(),
                data.group);
    }

    /**
     * Objects.equals lets a null channelId match a channel whose id is null. Returns null when no
     * channel matches or no channels exist.
     */
    public NotificationChannelData getNotificationChannel(String channelId) {
        final ChannelSettings[] infos = NotificationHelper.getChannels(context);
        if (infos == null)
            return null;

        final int n = infos.length;
        if (n == 0)
            return null;

        for(int i = 0; i < n; ++i) {
            final ChannelSettings channelInfo = infos[i];
            if (Objects.equals(channelId, channelInfo.id)) {
                return NotificationChannelData.fromSpec(channelInfo);
            }
        }

        return null;
    }

    /**
     * Returns null, not an empty array, when there are no channels, so callers must test for null.
     */
    public NotificationChannelData[] getNotificationChannels() {
        final ChannelSettings[] infos = NotificationHelper.getChannels(context);
        if (infos == null)
            return null;

        final int n = infos.length;
        if (n == 0)
            return null;

        final NotificationChannelData[] channels = new NotificationChannelData[n];
        for(int i = 0; i < n; ++i) {
            channels[i] = NotificationChannelData.fromSpec(infos[i]);
        }

        return channels;
    }

    public int sendCustomizedNotification(NotificationData notification, @NonNull NotificationBuilderInitializer builderCallback, String channelId) {
        return sendCustomizedNotification(notification, builderCallback, channelId, -1);
    }

    public int sendCustomizedNotification(NotificationData notification, @NonNull NotificationBuilderInitializer builderCallback, String channelId, int id) {
        final Notification.Builder builder = buildScheduledNotification(notification, channelId, id);
        if (builder == null)
            return -1;

        // The callback runs synchronously after all standard fields are set and before
        // registration, so changes it makes to the builder are the ones scheduled and saved.
        builderCallback.onInitializeBuilder(builder);

        // rich is true here, which selects the rich form in saveNotificationPrefs. Returns the
        // assigned id, or -1 when the builder could not be built.
        return registerBuilder(builder, true);
    }

    public int sendNotification(NotificationData notification, String channelId) {
        return sendNotification(notification, channelId, -1);
    }

    public int sendNotification(NotificationData notification, String channelId, int id) {
        final Notification.Builder builder = buildScheduledNotification(notification, channelId, id);
        if (builder == null)
            return -1;

        // Stores the notification in the plain form. Returns -1 when building fails.
        return registerBuilder(builder, false);
    }

    public void updateScheduledNotification(int id, NotificationData notification, String channelId) {
        // Updates only an id whose alarm broadcast still exists. The id is then already in the
        // extras, so registerBuilder keeps it and reports firstEntry as false.
        if (!checkIfPendingNotificationIsRegistered(id)) {
            return;
        }
        final Notification.Builder builder = buildScheduledNotification(notification, channelId, id);
        if (builder == null)
            return;

        registerBuilder(builder, false);
    }

    /**
     * Cancels the alarm through the schedule thread and removes any posted notification at once.
     */
    public void cancelNotification(int id) {
        cancelScheduledNotification(id);
        cancelDisplayedNotification(id);
    }

    public void cancelAllNotifications() {
        cancelAllScheduledNotifications();
        cancelAllDisplayedNotifications();
    }

    /**
     * A notification on screen counts as DELIVERED, even a repeating one that is still scheduled.
     * Otherwise an entry in pendingBuilders or a live alarm broadcast counts as SCHEDULED, and
     * anything else is UNKNOWN.
     */
    public NotificationStatus getScheduledNotificationStatus(int id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            synchronized (this) {
                for(int val: deliveredIds) {
                    if (val == id)
                        return NotificationStatus.DELIVERED;
                }
            }
        } else {
            final android.app.NotificationManager manager = NotificationHelper.getNotificationManager(context);
            for (StatusBarNotification sbn : manager.getActiveNotifications()) {
                if (id == sbn.getId()) {
                    return NotificationStatus.DELIVERED;
                }
            }
        }

        if (pendingBuilders.containsKey(id))
            return NotificationStatus.SCHEDULED;

        if (checkIfPendingNotificationIsRegistered(id))
            return NotificationStatus.SCHEDULED;

        return NotificationStatus.UNKNOWN;
    }


    public boolean registerWithAlarm(int id, Notification.Builder builder, boolean rich, boolean firstEntry) {
        try {
            Bundle extras = builder.getExtras();

            long interval = extras.getLong(REPEAT_INTERVAL_KEY, 0);
            // Both values come from the extras written by buildScheduledNotification. A missing
            // fire time reads as 0 and leads to the removal at the end.
            long fireTime = extras.getLong(FIRE_TIME_KEY, 0);

            if (fireTime > 0) {
                // We assume 1 sec is an acceptance range to show immediately
                long diff = fireTime - Calendar.getInstance().getTime().getTime();
                // Any fire time less than one second ahead, including any time in the past, counts
                // as due now.
                boolean dueNow = diff < DateUtils.SECOND_IN_MILLIS;

                // Schedule an alarm unless the notification is due now and does not repeat;
                // a repeating notification that is due now starts with its next interval
                if (!dueNow || interval > 0) {
                    // Example: with an hourly interval and a fire time two seconds ago, the alarm
                    // is set for one hour after that fire time and the notification is also shown
                    // now. A one-shot that is due now gets no alarm and is not saved.
                    if (dueNow)
                        fireTime += interval;

                    Intent intent = NotificationHelper.createBroadcastIntent(context);
                    // The notification is saved before the alarm is set, so it can be recovered
                    // from storage if the process dies before the alarm fires.
                    saveNotificationPrefs(builder.build(), rich);
                    scheduleAlarmFor(builder, intent, fireTime);
                }

                // Show a notification that is due now immediately
                if (dueNow) {
                    // For a one-shot, showNotification then cancels the alarm and removes the
                    // builder from pendingBuilders.
                    buildAndShow(id, builder);
                }

                // firstEntry is returned unchanged from registerBuilder.
                return firstEntry;
            }
        } catch (Throwable e) {
            // Remove faulty Intent
            pendingBuilders.remove(id);
            // Any failure removes the map entry, alarm and stored file for this id, then rethrows
            // the original Throwable.
            cancelAlarm(id);
            clearNotificationPrefs(String.valueOf(id));
            throw  e;
        }

        // No valid fire time, drop the notification
        pendingBuilders.remove(id);
        // A builder without a positive fire time can never fire, so every trace of it is removed.
        cancelAlarm(id);
        clearNotificationPrefs(String.valueOf(id));
        return firstEntry;
    }


    public boolean cancelNotificationInternal(int id) {
        cancelAlarm(id);
        // The alarm is cancelled in every case, but the stored file is cleared only when a builder
        // was mapped. The return value says whether one was. Posted notifications are not touched.
        if (pendingBuilders.remove(id) != null) {
            clearNotificationPrefs(String.valueOf(id));
            return true;
        }
        return false;
    }

    public boolean cancelAllInternal()
    {
        // With an empty map this returns false without cancelling any alarm, so alarms for ids
        // that are not in the map are left in place.
        if (pendingBuilders.isEmpty())
            return false;

        for (Enumeration<Integer> e = pendingBuilders.keys(); e.hasMoreElements(); ) {
            int id = e.nextElement();
            cancelAlarm(id);
            clearNotificationPrefs(String.valueOf(id));
        }
        // The map is cleared after the loop. The stored id set is not rewritten here;
        // purgeStaleIds does that.
        pendingBuilders.clear();
        return true;
    }

    public boolean purgeStaleIds(boolean remove) {

        HashSet<String> ids = new HashSet<>();
        for (Enumeration<Integer> e = pendingBuilders.keys(); e.hasMoreElements(); ) {
            ids.add(String.valueOf(e.nextElement()));
        }

        // With remove set, stale ids are dropped from the map, from their stored files and from
        // the set that is saved.
        if (remove) {
            Set<String> toRemove = findStaleIds(ids);
            if (!toRemove.isEmpty()) {
                for (String idString : toRemove) {
                    int id = Integer.parseInt(idString);
                    pendingBuilders.remove(id);
                    clearNotificationPrefs(idString);
                    ids.remove(idString);
                }
            }
        }

        // The stored id set is rewritten from the map keys, so after this call it matches
        // pendingBuilders. Example: keys {3, 7} with 7 stale and remove set saves {"3"}.
        saveNotificationIds(ids);
        return false;
    }
}
