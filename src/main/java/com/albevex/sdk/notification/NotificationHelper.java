/*
 * Static helpers shared by the notification package. Each scheduled notification is saved in its
 * own SharedPreferences file, either as a Base64 Parcel or as flat simple values from valuesOf.
 * loadNotification and recoverBuilder read that file back, rebuilding a Notification.Builder
 * through fromValues and createBuilder. Builder extras carry the SDK's own keys, such as the
 * channel id, icon names and big picture settings; ownExtras keeps these through storage while
 * dropping platform and "notification." keys. buildNotification then resolves them into icons, a
 * style and a content intent. Below API 26 channels exist only as stored prefs, which
 * createBuilder, getChannels and readStoredChannel read, and failures are logged and reported as
 * null.
 */
package com.albevex.sdk.notification;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.PowerManager;
import android.util.Base64;

import com.albevex.sdk.internal.SdkUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the notification package: JSON values, system services, the alarm and content
 * intents, building a notification, and storing scheduled notifications and (below API 26)
 * channels.
 */
final class NotificationHelper {
    /**
     * Notification fields stored next to its extras; the prefix keeps them apart from the extras
     * keys.
     */
    static final String WHEN_KEY = "notification.when";
    static final String FLAGS_KEY = "notification.flags";
    static final String NUMBER_KEY = "notification.number";
    static final String COLOR_KEY = "notification.color";
    static final String GROUP_KEY = "notification.group";
    static final String SORT_KEY_KEY = "notification.sortKey";
    static final String GROUP_ALERT_BEHAVIOR_KEY = "notification.groupAlertBehavior";
    /**
     * A rich notification is stored whole, as a Base64 Parcel under this key.
     */
    static final String PARCEL_KEY = "notification.parcel";

    /**
     * No instances; every member is static.
     */
    private NotificationHelper() { }

    static boolean isNullOrEmpty(String s) {
        return SdkUtils.isNullOrEmpty(s);
    }

    /**
     * Same check as isNullOrEmpty, so null also counts as empty here.
     */
    static boolean isEmpty(String s) {
        return SdkUtils.isNullOrEmpty(s);
    }

    /**
     * JSONObject.put that never throws; a null value removes the key.
     */
    static void put(JSONObject json, String key, Object value) {
        // JSONObject.put rejects a null key or a non-finite number with a JSONException; here that
        // is only logged.
        try {
            json.put(key, value);
        } catch (JSONException e) {
            NotificationManager.LOGGER.severe("Failed to put " + key + ": " + e.getMessage());
        }
    }

    // Enums are written as their int values, which the parse methods below read back.
    static Object toJsonValue(Importance value) { return value.getValue(); }
    static Object toJsonValue(LockScreenVisibility value) { return value.getValue(); }
    static Object toJsonValue(NotificationStyle value) { return value.getValue(); }
    static Object toJsonValue(GroupAlertBehavior value) { return value.getValue(); }

    /**
     * Text that is no integer gives Integer.MIN_VALUE, which every fromValue turns into its
     * default.
     */
    static int parseInt(String value) {
        try {
            // The text is trimmed first, so " 7 " gives 7. Null text throws a
            // NullPointerException, which the catch also maps to Integer.MIN_VALUE.
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return Integer.MIN_VALUE;
        }
    }

    static Importance parseImportance(String value) {
        return Importance.fromValue(parseInt(value));
    }

    static LockScreenVisibility parseLockScreenVisibility(String value) {
        return LockScreenVisibility.fromValue(parseInt(value));
    }

    static NotificationStyle parseNotificationStyle(String value) {
        return NotificationStyle.fromValue(parseInt(value));
    }

    static GroupAlertBehavior parseGroupAlertBehaviour(String value) {
        return GroupAlertBehavior.fromValue(parseInt(value));
    }

    static String channelIdOf(Notification notification) {
        // From API 26 the platform holds the channel. Below that the id exists only as the extra
        // that createBuilder writes, so the result is null when that extra is absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return notification.getChannelId();
        return notification.extras.getString(NotificationManager.CHANNEL_ID_KEY);
    }

    /**
     * Null when the notification has no color of its own.
     */
    static Integer colorOf(Notification notification) {
        // Compares against COLOR_DEFAULT, so a color explicitly set to the default also gives
        // null.
        return notification.color != Notification.COLOR_DEFAULT ? notification.color : null;
    }

    static int groupAlertBehaviourOf(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return notification.getGroupAlertBehavior();
        // Below API 26 there is no group alert behavior, so the setting that lets every
        // notification alert is reported; fromValues ignores the value there anyway.
        return Notification.GROUP_ALERT_ALL;
    }

    static android.app.NotificationManager getNotificationManager(Context context) {
        return SdkUtils.getSystemServiceByName(context, Context.NOTIFICATION_SERVICE);
    }

    static AlarmManager getAlarmManager(Context context) {
        return SdkUtils.getSystemServiceByName(context, Context.ALARM_SERVICE);
    }

    static PowerManager getPowerManager(Context context) {
        return SdkUtils.getSystemServiceByName(context, Context.POWER_SERVICE);
    }

    /**
     * The alarm intent. It stays bare (no action or data), because cancelAlarm and
     * checkIfPendingNotificationIsRegistered look the alarm up with a bare intent of their own.
     */
    static Intent createBroadcastIntent(Context context) {
        return new Intent(context, NotificationBroadcastReceiver.class);
    }

    /**
     * Every call adds the same FLAG_IMMUTABLE, so the flags that take part in the PendingIntent key
     * are the same for creating, looking up and cancelling an alarm.
     */
    static PendingIntent getPendingBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A Notification carried by the intent, else the Integer id of a scheduled one, else null.
     */
    static Object getNotificationOrId(Intent intent) {
        final Notification notification = intent.getParcelableExtra(NotificationManager.NOTIFICATION_KEY);
        // A carried Notification wins over an id, so the content intent built by
        // buildNotification, which holds both, yields the Notification.
        if (notification != null)
            return notification;

        // hasExtra is checked first, because getIntExtra alone cannot tell a missing id from a
        // stored -1.
        if (intent.hasExtra(NotificationManager.NOTIFICATION_ID_KEY))
            return intent.getIntExtra(NotificationManager.NOTIFICATION_ID_KEY, -1);

        return null;
    }

    static String getNotificationPrefsName(String id) {
        // One prefs file per notification id: id 42 gives ALBEVEX_NOTIFICATION_DATA_42, and
        // recoverBuilder builds the name with String.valueOf(id).
        return "ALBEVEX_NOTIFICATION_DATA_" + id;
    }

    static String getChannelPrefsName(String id) {
        // One prefs file per channel id, which readStoredChannel reads below API 26.
        return "ALBEVEX_NOTIFICATION_CHANNEL_" + id;
    }

    /**
     * A plain notification is stored as its simple extras (texts, numbers, flags) and fields, from
     * which fromValues builds it again. A rich one may hold anything the app's builder callback
     * set, so it is stored whole.
     */
    static void saveNotification(SharedPreferences prefs, Notification notification, boolean rich) {
        // clear() first removes whatever an earlier notification with this id stored. Without it,
        // a leftover PARCEL_KEY would make loadNotification return the old rich entry.
        final SharedPreferences.Editor editor = prefs.edit().clear();
        if (rich) {
            final Parcel parcel = Parcel.obtain();
            notification.writeToParcel(parcel, 0);
            // marshall gives raw bytes, so they are Base64-encoded without line breaks to fit into
            // a string preference.
            editor.putString(PARCEL_KEY, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP));
            // Returns the Parcel to the platform pool once its bytes have been copied out.
            parcel.recycle();
        } else {
            final Bundle values = valuesOf(notification);
            // valuesOf has already reduced every value to a String, Integer, Long or Boolean, so
            // these four branches cover them all.
            for (String key : values.keySet()) {
                final Object value = values.get(key);
                if (value instanceof String)
                    editor.putString(key, (String) value);
                else if (value instanceof Integer)
                    editor.putInt(key, (Integer) value);
                else if (value instanceof Long)
                    editor.putLong(key, (Long) value);
                else if (value instanceof Boolean)
                    editor.putBoolean(key, (Boolean) value);
            }
        }
        // apply updates the in-memory prefs at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * A Notification.Builder for a plain entry, a Notification for a rich one, null for empty or
     * broken prefs.
     */
    static Object loadNotification(Context context, SharedPreferences prefs) {
        try {
            final String parcelText = prefs.getString(PARCEL_KEY, null);
            // The parcel is checked first, so a rich entry is never read as plain values.
            if (parcelText != null) {
                final byte[] bytes = Base64.decode(parcelText, Base64.NO_WRAP);
                final Parcel parcel = Parcel.obtain();
                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the position at the end, so it is rewound before the
                // Notification is read.
                parcel.setDataPosition(0);
                final Notification notification = Notification.CREATOR.createFromParcel(parcel);
                parcel.recycle();
                return notification;
            }

            final Map<String, ?> all = prefs.getAll();
            // No keys means nothing was saved for this id, or the entry was cleared.
            if (all.isEmpty())
                return null;

            final Bundle values = new Bundle();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                // Values go through putValue, so only the four simple types reach fromValues and
                // anything else in the file is ignored.
                putValue(values, entry.getKey(), entry.getValue());
            }
            // Null when the stored channel no longer exists.
            return fromValues(context, values);
        } catch (RuntimeException e) {
            // Corrupt Base64 or an unreadable parcel surfaces as a RuntimeException and is
            // reported as null.
            NotificationManager.LOGGER.severe("Failed to load notification: " + e.getMessage());
            return null;
        }
    }

    static Notification.Builder builderFromNotification(Context context, Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the platform rebuilds the builder, including its style, from the
            // notification.
            final Notification.Builder builder = Notification.Builder.recoverBuilder(context, notification);
            // The recovered builder starts with empty extras; the SDK's keys are read from there.
            builder.getExtras().putAll(ownExtras(notification.extras));
            return builder;
        }
        // Before API 24 only the simple values that valuesOf keeps survive; extras of other types
        // are lost.
        return fromValues(context, valuesOf(notification));
    }

    static Notification.Builder recoverBuilder(Context context, int id) {
        final SharedPreferences prefs = context.getSharedPreferences(getNotificationPrefsName(String.valueOf(id)), Context.MODE_PRIVATE);
        final Object stored = loadNotification(context, prefs);
        // A rich entry comes back as a Notification and is turned into a builder. A plain entry is
        // already a builder, and for a missing or broken entry null is cast and returned as null.
        if (stored instanceof Notification)
            return builderFromNotification(context, (Notification) stored);
        return (Notification.Builder) stored;
    }

    /**
     * The simple extras of a notification (texts as strings) plus its fields under the
     * "notification." keys.
     */
    static Bundle valuesOf(Notification notification) {
        final Bundle values = new Bundle();
        final Bundle extras = notification.extras;
        for (String key : extras.keySet()) {
            // Text extras such as the title become plain Strings, losing any styling; values of
            // other types are left out.
            putValue(values, key, extras.get(key));
        }
        // The channel id is written under the SDK's key on every API level, so fromValues finds it
        // in one place.
        values.putString(NotificationManager.CHANNEL_ID_KEY, channelIdOf(notification));
        values.putLong(WHEN_KEY, notification.when);
        values.putInt(FLAGS_KEY, notification.flags);
        values.putInt(NUMBER_KEY, notification.number);
        values.putInt(COLOR_KEY, notification.color);
        values.putString(GROUP_KEY, notification.getGroup());
        values.putString(SORT_KEY_KEY, notification.getSortKey());
        values.putInt(GROUP_ALERT_BEHAVIOR_KEY, groupAlertBehaviourOf(notification));
        return values;
    }

    /**
     * The reverse of valuesOf: a builder with the same texts, style and settings, whose extras
     * hold the SDK's own keys again.
     */
    static Notification.Builder fromValues(Context context, Bundle values) {
        // createBuilder restores the channel and its settings and puts the channel id into the
        // extras; the result is null when the channel is gone.
        final Notification.Builder builder = createBuilder(context, values.getString(NotificationManager.CHANNEL_ID_KEY));
        if (builder == null)
            return null;

        // Keys outside the android. and notification. prefixes go back into the extras; the
        // platform fields are rebuilt by the setters below instead.
        builder.getExtras().putAll(ownExtras(values));

        builder.setContentTitle(values.getString(Notification.EXTRA_TITLE));
        builder.setContentText(values.getString(Notification.EXTRA_TEXT));
        // Bundle getters give 0 or false for a missing key, so an absent when becomes 0 and
        // show-when is turned off.
        builder.setWhen(values.getLong(WHEN_KEY));
        builder.setShowWhen(values.getBoolean(Notification.EXTRA_SHOW_WHEN));
        final int flags = values.getInt(FLAGS_KEY);
        // Only the auto-cancel and group-summary bits are rebuilt from the stored flags. For
        // example, flags with both bits set turn both setters on, and other bits are dropped.
        builder.setAutoCancel((flags & Notification.FLAG_AUTO_CANCEL) != 0);
        builder.setGroupSummary((flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        builder.setNumber(values.getInt(NUMBER_KEY));
        // COLOR_DEFAULT stands in when no color was stored.
        setColor(builder, values.getInt(COLOR_KEY, Notification.COLOR_DEFAULT));
        setUsesChronometer(builder, values.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        builder.setGroup(values.getString(GROUP_KEY));
        builder.setSortKey(values.getString(SORT_KEY_KEY));
        // A missing value reads as 0, and setGroupAlertBehavior ignores the value below API 26.
        setGroupAlertBehavior(builder, values.getInt(GROUP_ALERT_BEHAVIOR_KEY));

        final String bigText = values.getString(Notification.EXTRA_BIG_TEXT);
        // Big text is the only platform style rebuilt here. A big picture is recreated later by
        // buildNotification from the SDK's keys.
        if (bigText != null)
            builder.setStyle(new Notification.BigTextStyle().bigText(bigText));

        return builder;
    }

    /**
     * A String, Integer, Long or Boolean (text as a String); other values are left out.
     */
    static void putValue(Bundle bundle, String key, Object value) {
        // CharSequence covers both String and styled text; toString drops the styling.
        if (value instanceof CharSequence)
            bundle.putString(key, value.toString());
        else if (value instanceof Integer)
            bundle.putInt(key, (Integer) value);
        else if (value instanceof Long)
            bundle.putLong(key, (Long) value);
        else if (value instanceof Boolean)
            bundle.putBoolean(key, (Boolean) value);
    }

    /**
     * The values without the platform's "android." keys and the stored "notification." fields.
     */
    static Bundle ownExtras(Bundle values) {
        // Copies the Bundle, so removals leave the caller's values untouched and do not disturb
        // the iteration over values.keySet().
        final Bundle own = new Bundle(values);
        for (String key : values.keySet()) {
            // For example, android.title and notification.when are removed, while a key with
            // neither prefix stays.
            if (key.startsWith("android.") || key.startsWith("notification."))
                own.remove(key);
        }
        return own;
    }

    /**
     * Null (and a log) for an empty or unknown channel. Below API 26 the stored channel gives the
     * priority, vibration, lights and visibility.
     */
    static Notification.Builder createBuilder(Context context, String channelId) {
        if (isNullOrEmpty(channelId)) {
            NotificationManager.LOGGER.severe("Cannot create a notification without a channel ID");
            return null;
        }

        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the channel must already exist in the system.
            if (getNotificationManager(context).getNotificationChannel(channelId) == null) {
                NotificationManager.LOGGER.severe("Unknown notification channel: " + channelId);
                return null;
            }
            builder = new Notification.Builder(context, channelId);
        } else {
            // Below API 26 a channel counts only if its id is in the stored id set.
            final Set<String> ids = context.getSharedPreferences(NotificationManager.CHANNELS_PREFS_NAME, Context.MODE_PRIVATE)
                    .getStringSet(NotificationManager.CHANNEL_IDS_KEY, null);
            if (ids == null || !ids.contains(channelId)) {
                NotificationManager.LOGGER.severe("Unknown notification channel: " + channelId);
                return null;
            }
            // Missing prefs fall back to the defaults in readStoredChannel.
            final ChannelSettings channel = readStoredChannel(context, channelId);
            builder = new Notification.Builder(context);
            // Importance 0..5 to priority: NONE and MIN give PRIORITY_MIN (-2), LOW -1, DEFAULT 0,
            // HIGH 1, MAX 2.
            builder.setPriority(channel.importance <= 1 ? Notification.PRIORITY_MIN : channel.importance - 3);
            // Example: vibration on with no pattern and lights on gives DEFAULT_VIBRATE |
            // DEFAULT_LIGHTS. Vibration with a pattern sets the pattern and leaves only
            // DEFAULT_LIGHTS.
            int defaults = 0;
            if (channel.enableVibration) {
                if (channel.vibrationPattern != null)
                    builder.setVibrate(channel.vibrationPattern);
                else
                    defaults |= Notification.DEFAULT_VIBRATE;
            }
            if (channel.enableLights)
                defaults |= Notification.DEFAULT_LIGHTS;
            builder.setDefaults(defaults);
            builder.setVisibility(channel.lockScreenVisibility);
        }

        // Written on every API level, so channelIdOf below API 26 and valuesOf can recover the
        // channel from the extras.
        builder.getExtras().putString(NotificationManager.CHANNEL_ID_KEY, channelId);
        return builder;
    }

    /**
     * The icon name is kept in the extras and resolved by buildNotification, which has a Context.
     */
    static void setIcon(Notification.Builder builder, String key, String name) {
        // Kept as an unresolved name, so it survives storage as a plain String; findImage resolves
        // it later, and the app icon stands in for a missing small icon.
        builder.getExtras().putString(key, name);
    }

    /**
     * Kept in the extras; buildNotification turns them into a Notification.BigPictureStyle.
     */
    static void setBigPictureStyle(Notification.Builder builder, String largeIcon, String picture,
                                   String contentTitle, String summaryText, String contentDescription,
                                   boolean showWhenCollapsed) {
        // All six values are written, so BIG_PICTURE_KEY is present even for an empty picture
        // name, and its presence alone makes buildNotification add the style.
        final Bundle extras = builder.getExtras();
        extras.putString(NotificationManager.BIG_LARGE_ICON_KEY, largeIcon);
        extras.putString(NotificationManager.BIG_PICTURE_KEY, picture);
        extras.putString(NotificationManager.BIG_CONTENT_TITLE_KEY, contentTitle);
        extras.putString(NotificationManager.BIG_SUMMARY_TEXT_KEY, summaryText);
        extras.putString(NotificationManager.BIG_CONTENT_DESCRIPTION_KEY, contentDescription);
        extras.putBoolean(NotificationManager.BIG_SHOW_WHEN_COLLAPSED_KEY, showWhenCollapsed);
    }

    static void setColor(Notification.Builder builder, int color) {
        builder.setColor(color);
    }

    static void setUsesChronometer(Notification.Builder builder, boolean usesChronometer) {
        builder.setUsesChronometer(usesChronometer);
    }

    static void setGroupAlertBehavior(Notification.Builder builder, int groupAlertBehavior) {
        // Skipped below API 26, where the builder has no such setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setGroupAlertBehavior(groupAlertBehavior);
    }

    static boolean isAppInForeground() {
        final ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills in this process's importance, where lower values mean more
        // visible. The process therefore counts as foreground only at that importance or a lower
        // value.
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * The drawable (or mipmap) of the app with that name, 0 when there is none.
     */
    static int findImage(Context context, String name) {
        if (isNullOrEmpty(name))
            return 0;
        // Drawables are searched before mipmaps, so a name found in both resolves to the drawable.
        final int id = SdkUtils.getResourceId(context, "drawable", name);
        return id != 0 ? id : SdkUtils.getResourceId(context, "mipmap", name);
    }

    static Bitmap loadImage(Context context, String name) {
        final int id = findImage(context, name);
        // An id of 0 means nothing is decoded, and decodeResource itself can also return null.
        return id != 0 ? BitmapFactory.decodeResource(context.getResources(), id) : null;
    }

    /**
     * Resolves the icons and picture, adds the content intent that opens activityClass (or the
     * activity named in the extras) with the id and the notification, and below API 23 the
     * dismiss broadcast. Null when the notification cannot be built.
     */
    static Notification buildNotification(Class<?> activityClass, Context context, Notification.Builder builder) {
        try {
            final Bundle extras = builder.getExtras();
            // -1 when the builder carries no id; that value is then used as is for the request
            // code and the extra.
            final int id = extras.getInt(NotificationManager.ID_KEY, -1);

            // A notification cannot be posted without a small icon, so the app icon stands in.
            final int smallIcon = findImage(context, extras.getString(NotificationManager.SMALL_ICON_KEY));
            builder.setSmallIcon(smallIcon != 0 ? smallIcon : context.getApplicationInfo().icon);

            // The intent carries a copy of the notification, made before the images are added. A
            // content intent set by the app's builder callback is kept.
            final Notification copy = builder.build().clone();
            // activityClass wins; the class named in the extras is used only when none is given.
            Class<?> openClass = activityClass;
            final String openActivity = extras.getString(NotificationManager.OPEN_ACTIVITY_KEY);
            // A name that does not load throws a ClassNotFoundException, which the outer catch
            // turns into a null notification.
            if (openClass == null && openActivity != null)
                openClass = Class.forName(openActivity);
            if (openClass != null && copy.contentIntent == null) {
                // NEW_TASK is needed to start an activity from outside one, and SINGLE_TOP lets a
                // running top instance receive the intent instead of a new instance.
                final Intent open = new Intent(context, openClass)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(NotificationManager.NOTIFICATION_ID_KEY, id)
                        .putExtra(NotificationManager.NOTIFICATION_KEY, copy);
                // Using the id as request code keeps one PendingIntent per notification, and
                // FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same id.
                builder.setContentIntent(PendingIntent.getActivity(context, id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }

            final Bitmap largeIcon = loadImage(context, extras.getString(NotificationManager.LARGE_ICON_KEY));
            // A missing or undecodable large icon leaves the builder without one.
            if (largeIcon != null)
                builder.setLargeIcon(largeIcon);

            if (extras.containsKey(NotificationManager.BIG_PICTURE_KEY)) {
                final Notification.BigPictureStyle style = new Notification.BigPictureStyle();
                // A missing picture gives a null bitmap here, and the style is still set.
                style.bigPicture(loadImage(context, extras.getString(NotificationManager.BIG_PICTURE_KEY)));
                final Bitmap bigLargeIcon = loadImage(context, extras.getString(NotificationManager.BIG_LARGE_ICON_KEY));
                if (bigLargeIcon != null)
                    style.bigLargeIcon(bigLargeIcon);
                final String title = extras.getString(NotificationManager.BIG_CONTENT_TITLE_KEY);
                if (!isNullOrEmpty(title))
                    style.setBigContentTitle(title);
                final String summary = extras.getString(NotificationManager.BIG_SUMMARY_TEXT_KEY);
                if (!isNullOrEmpty(summary))
                    style.setSummaryText(summary);
                // The content description and showing the picture while collapsed exist only from
                // API 31.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    style.setContentDescription(extras.getString(NotificationManager.BIG_CONTENT_DESCRIPTION_KEY));
                    style.showBigPictureWhenCollapsed(extras.getBoolean(NotificationManager.BIG_SHOW_WHEN_COLLAPSED_KEY));
                }
                builder.setStyle(style);
            }

            // Below API 23 there is no list of active notifications: the dismiss broadcast lets
            // handleBroadcast forget the id. Its action keeps it apart from the alarm intent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                final Intent dismissed = createBroadcastIntent(context)
                        .setAction(NotificationManager.NOTIFICATION_DISMISSED_ACTION)
                        .putExtra(NotificationManager.NOTIFICATION_DISMISSED_ACTION, id);
                // The id as request code gives each notification its own dismiss intent.
                builder.setDeleteIntent(getPendingBroadcast(context, id, dismissed, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            // Built a second time, so the content intent, icons and style are part of the result.
            return builder.build();
        } catch (Exception e) {
            // Any failure, including a class that cannot be loaded, gives null instead of
            // propagating to the caller.
            NotificationManager.LOGGER.severe("Failed to build notification: " + e);
            return null;
        }
    }

    /**
     * The channels of the app: from the system from API 26, from the stored channel prefs below it.
     */
    static ChannelSettings[] getChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 every channel the system holds for the app is copied field by field.
            final List<NotificationChannel> channels = getNotificationManager(context).getNotificationChannels();
            final ChannelSettings[] result = new ChannelSettings[channels.size()];
            for (int i = 0; i < result.length; ++i) {
                final NotificationChannel channel = channels.get(i);
                final ChannelSettings settings = new ChannelSettings();
                settings.id = channel.getId();
                // getName returns a CharSequence, which is flattened to a String.
                settings.name = channel.getName() != null ? channel.getName().toString() : null;
                settings.description = channel.getDescription();
                settings.group = channel.getGroup();
                settings.importance = channel.getImportance();
                settings.lockScreenVisibility = channel.getLockscreenVisibility();
                settings.enableLights = channel.shouldShowLights();
                settings.enableVibration = channel.shouldVibrate();
                settings.canBypassDnd = channel.canBypassDnd();
                settings.canShowBadge = channel.canShowBadge();
                settings.vibrationPattern = channel.getVibrationPattern();
                result[i] = settings;
            }
            return result;
        }

        final Set<String> ids = context.getSharedPreferences(NotificationManager.CHANNELS_PREFS_NAME, Context.MODE_PRIVATE)
                .getStringSet(NotificationManager.CHANNEL_IDS_KEY, null);
        // With no stored id set the result is null, not an empty array.
        if (ids == null)
            return null;

        final ChannelSettings[] result = new ChannelSettings[ids.size()];
        int i = 0;
        // The array order follows the stored Set's iteration order, which is not guaranteed.
        for (String id : ids) {
            result[i++] = readStoredChannel(context, id);
        }
        return result;
    }

    /**
     * Below API 26: a channel as createChannel stored it.
     */
    static ChannelSettings readStoredChannel(Context context, String id) {
        final SharedPreferences prefs = context.getSharedPreferences(getChannelPrefsName(id), Context.MODE_PRIVATE);
        final ChannelSettings settings = new ChannelSettings();
        settings.id = id;
        settings.name = prefs.getString("title", null);
        settings.description = prefs.getString("description", null);
        settings.group = prefs.getString("group", null);
        // Defaults for missing keys: DEFAULT importance, PUBLIC visibility, vibration and badge
        // on, lights and DND bypass off.
        settings.importance = prefs.getInt("importance", Importance.DEFAULT.getValue());
        settings.lockScreenVisibility = prefs.getInt("lockscreenVisibility", LockScreenVisibility.PUBLIC.getValue());
        settings.enableLights = prefs.getBoolean("enableLights", false);
        settings.enableVibration = prefs.getBoolean("enableVibration", true);
        settings.canBypassDnd = prefs.getBoolean("canBypassDnd", false);
        settings.canShowBadge = prefs.getBoolean("canShowBadge", true);

        // The pattern is the text of Arrays.toString: "[0, 250, 250]", "[]" or "null".
        final String pattern = prefs.getString("vibrationPattern", "null");
        if (pattern.startsWith("[")) {
            // "[0, 250, 250]" gives the body "0, 250, 250" and the pattern {0, 250, 250}, and "[]"
            // gives an empty body and an empty array. "null" skips this block and leaves the
            // pattern null.
            final String body = pattern.substring(1, pattern.length() - 1).trim();
            final String[] parts = body.isEmpty() ? new String[0] : body.split(",\\s*");
            settings.vibrationPattern = new long[parts.length];
            for (int i = 0; i < parts.length; ++i) {
                // A part that is not a number throws a NumberFormatException out of this method.
                settings.vibrationPattern[i] = Long.parseLong(parts[i]);
            }
        }
        return settings;
    }
}
