/*
 * Pairs a notification id and channel id with its NotificationData, converts it to and from JSON,
 * and can rebuild it from a posted Android Notification. fromNativeNotification reads the id and
 * app-specific values from the notification's extras bundle and the rest from its flags and
 * fields; deserialize and serialize round-trip through the JSON keys id, channelId and
 * notification.
 */
package com.albevex.sdk.notification;

import android.app.Notification;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

import org.json.JSONObject;

public
class NotificationIntentData
{
    public int                    id;
    @Nullable public String       channelId; // Android only
    @Nullable public NotificationData notification;
    /**
     * Set only by fromNativeNotification; the constructor and deserialize leave it null, and
     * serialize does not write it.
     */
    @Nullable public Notification nativeNotification;

    public NotificationIntentData(int id, @Nullable String channelId, @Nullable NotificationData notification)
    {
        this.id           = id;
        this.channelId    = channelId;
        this.notification = notification;
        this.nativeNotification = null;
    }

    public static NotificationIntentData
    fromNativeNotification(Notification nativeNotification)
    {
        // Yields null for a null notification, a missing extras bundle, or an id below zero; an
        // absent id reads as -1, so notifications posted without one are rejected.
        if (nativeNotification == null)
            return null;

        Bundle bundle = nativeNotification.extras;
        if (bundle == null)
            return null;

        int id = bundle.getInt("id", -1);
        if (id < 0)
            return null;

        String channelId = NotificationHelper.channelIdOf(nativeNotification);

        int flags = nativeNotification.flags;

        NotificationData notification = new NotificationData();
        notification.title        = bundle.getString(Notification.EXTRA_TITLE, "");
        notification.text         = bundle.getString(Notification.EXTRA_TEXT, "");
        notification.smallIcon    = bundle.getString("smallIcon", "");
        notification.largeIcon    = bundle.getString("largeIcon", "");
        // Auto-cancel and group summary are taken from the flag bits rather than from the bundle.
        notification.autoCancel   = ((flags & Notification.FLAG_AUTO_CANCEL) != 0);
        notification.usesStopwatch = bundle.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER, false);

        // A missing or non-positive fireTime leaves fireTime null instead of the epoch.
        long fireTime = bundle.getLong("fireTime", 0);
        if (fireTime > 0)
            notification.fireTime = new Date(fireTime);
        else
            notification.fireTime = null;

        notification.repeatInterval  = bundle.getLong("repeatInterval", 0);
        notification.showInForeground= bundle.getBoolean("showInForeground", true);

        // Big text is checked first, so a bundle holding both EXTRA_BIG_TEXT and bigPicture is
        // read as BIG_TEXT_STYLE and gets no bigPictureStyle.
        if (bundle.containsKey(Notification.EXTRA_BIG_TEXT))
            notification.notificationStyle = NotificationStyle.BIG_TEXT_STYLE;
        else if (bundle.containsKey("bigPicture"))
            notification.notificationStyle = NotificationStyle.BIG_PICTURE_STYLE;
        else
            notification.notificationStyle = NotificationStyle.NONE;

        if (notification.notificationStyle == NotificationStyle.BIG_PICTURE_STYLE)
        {
            BigPictureStyle bps = new BigPictureStyle();
            bps.picture         = bundle.getString("bigPicture", "");
            bps.largeIcon       = bundle.getString("bigLargeIcon", "");
            bps.contentTitle    = bundle.getString("bigContentTytle", "");
            bps.contentDescription = bundle.getString("bigContentDescription", "");
            bps.summaryText     = bundle.getString("bigSummaryText", "");
            bps.showWhenCollapsed = bundle.getBoolean("bigShowWhenCollapsed", false);

            notification.bigPictureStyle = bps;
        }


        Integer color = NotificationHelper.colorOf(nativeNotification );
        // A null color from the helper becomes 0, the same default NotificationData uses.
        notification.color        = (color != null) ? color : 0;

        notification.number       = nativeNotification.number;

        // The intent data string is stored under the extras key data, not intentData.
        notification.intentData   = bundle.getString("data", "");
        notification.group        = nativeNotification.getGroup();
        notification.groupSummary = ((flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        notification.sortKey      = nativeNotification.getSortKey();

        notification.groupAlertBehaviour = GroupAlertBehavior.fromValue(
                                NotificationHelper.groupAlertBehaviourOf(nativeNotification));

        // showTimestamp is EXTRA_SHOW_WHEN. customTime comes from the notification's when field
        // only if it is true; otherwise it stays null.
        notification.showTimestamp = bundle.getBoolean(Notification.EXTRA_SHOW_WHEN, false);
        if (notification.showTimestamp)
            notification.customTime = new Date(nativeNotification.when);
        else
            notification.customTime = null;

        // The native notification is attached after construction because the constructor always
        // sets it to null.
        NotificationIntentData intentData = new NotificationIntentData(id, channelId, notification);
        intentData.nativeNotification = nativeNotification;

        return intentData;
    }

    static public NotificationIntentData
    deserialize(@NonNull JSONObject json)
    {
        // A missing id becomes 0 and a missing channelId an empty string; notification stays null
        // when absent or when NotificationData.deserialize rejects it for lacking a positive
        // fireTime.
        int       id = json.optInt("id", 0);
        String channelId = json.optString("channelId");
        NotificationData notification = null;

        JSONObject jsonObject = json.optJSONObject("notification");
        if (jsonObject != null)
            notification = NotificationData.deserialize(jsonObject);

        return new NotificationIntentData(id, channelId, notification);
    }

    @Override
    @NonNull
    public String toString()
    {
        return "NotificationIntentData{" +
                "Id=" + id +
                ", ChannelId=" + channelId +
                ", Notification=" + notification +
                '}';
    }

    public JSONObject
    serialize()
    {
        JSONObject json = new JSONObject();

        // A negative id is left out, so deserializing the result gives id 0; for example id -1
        // serializes without an id and reads back as 0.
        if (id >= 0)
            NotificationHelper.put(json, "id",           id);
        NotificationHelper.put(json, "channelId",    channelId);
        if (notification != null)
            NotificationHelper.put(json, "notification", notification.serialize());

        return json;
    }


}
