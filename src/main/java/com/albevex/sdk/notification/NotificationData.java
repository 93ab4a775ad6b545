package com.albevex.sdk.notification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

import org.json.JSONObject;

/// <summary>
/// Contains information about a notification.
/// </summary>

public
class NotificationData
{
  /**
   * title and text start as "", but the constructors that take them may store null, since both are
   * nullable.
   */
  @Nullable public String title = "", text = "", smallIcon, largeIcon;
  @Nullable public Date   fireTime     = null;
  public long repeatInterval;
  @NonNull  public NotificationStyle notificationStyle;
  public int color;
  public int number;
  public boolean autoCancel;
  public boolean usesStopwatch;
  @Nullable public String intentData;
  @Nullable public String group;
  public boolean groupSummary;
  @Nullable public String sortKey;
  @NonNull  public GroupAlertBehavior groupAlertBehaviour;
  public boolean showTimestamp;
  @Nullable public BigPictureStyle bigPictureStyle;
  @Nullable public Date   customTime;
  public boolean showInForeground;

  /**
   * Defaults mirror the fallbacks deserialize uses. fireTime stays null here, and a negative
   * number is not serialized.
   */
  public NotificationData()
  {
    smallIcon                 = "";
    largeIcon                 = "";
    autoCancel                = true;
    notificationStyle         = NotificationStyle.NONE;
    number                    = -1;
    usesStopwatch             = false;
    intentData                = "";
    group                     = "";
    groupSummary              = false;
    sortKey                   = "";
    groupAlertBehaviour       = GroupAlertBehavior.ALL;
    showTimestamp             = false;
    bigPictureStyle           = null;
    repeatInterval            = 0;
    color                     = 0;
    customTime                = null;
    showInForeground          = true;
  }

  /**
   * fireTime is required here. An object from the default constructor has no fireTime; serialize
   * omits it, and deserialize would reject the result.
   */
  public NotificationData(
      @Nullable String title,
      @Nullable String text,
      @NonNull Date fireTime)
  {
    this();
    this.title        = title;
    this.text         = text;
    this.fireTime     = fireTime;
  }

  public NotificationData(
      @Nullable String title,
      @Nullable String text,
      @NonNull Date fireTime,
      long repeatInterval)
  {
    this();
    this.title         = title;
    this.text          = text;
    this.fireTime      = fireTime;
    this.repeatInterval= repeatInterval;
  }

  public NotificationData(
      @Nullable String title,
      @Nullable String text,
      @NonNull Date fireTime,
      long repeatInterval,
      @Nullable String smallIcon)
  {
    this();
    this.title         = title;
    this.text          = text;
    this.fireTime      = fireTime;
    this.repeatInterval= repeatInterval;
    this.smallIcon     = smallIcon;
  }


  /**
   * Returns null when fireTime is missing, not numeric or not positive. Example: 0 or -5 gives
   * null, while 1000 gives a Date one second after the epoch.
   */
  static public NotificationData
  deserialize(@NonNull JSONObject json)
  {
    long fireTimeMS = json.optLong("fireTime", 0);

    if (fireTimeMS <= 0)
      return null;

    String title = json.optString("title");
    String text = json.optString("text");

    NotificationData notification =
        new NotificationData(
            title,
            text,
            new Date(fireTimeMS));

    // optString turns missing icons, group, sort key and intent data into "" rather than null.
    notification.smallIcon       = json.optString("smallIcon");
    notification.largeIcon       = json.optString("largeIcon");
    notification.repeatInterval  = json.optLong("repeatInterval", 0);
    notification.notificationStyle = NotificationHelper.parseNotificationStyle(json.optString("notificationStyle"));
    notification.color           = json.optInt("color", 0);
    notification.number          = json.optInt("number", -1);
    notification.autoCancel      = json.optBoolean("autoCancel", true);
    notification.usesStopwatch   = json.optBoolean("usesStopwatch", false);
    notification.group           = json.optString("group");
    notification.groupSummary    = json.optBoolean("groupSummary", false);
    notification.groupAlertBehaviour = NotificationHelper.parseGroupAlertBehaviour(json.optString("groupAlertBehaviour"));
    notification.sortKey         = json.optString("sortKey");
    notification.intentData      = json.optString("intentData");
    notification.showTimestamp   = json.optBoolean("showTimestamp", false);
    notification.showInForeground= json.optBoolean("showInForeground", true);

    // A customTime of 0 or less counts as unset, which matches serialize leaving out a null
    // customTime.
    long customTimeMS = json.optLong("customTime", 0);

    if (customTimeMS > 0)
      notification.customTime = new Date(customTimeMS);
    else
      notification.customTime = null;

    // Must run after notificationStyle is parsed. setBigPictureStyle then reconciles the two: a
    // picture upgrades NONE to BIG_PICTURE_STYLE, and no picture downgrades BIG_PICTURE_STYLE to
    // NONE.
    BigPictureStyle bigPictureStyle = null;
    JSONObject jsonBigPictureStyle = json.optJSONObject("bigPictureStyle");
    if (jsonBigPictureStyle != null)
      bigPictureStyle = BigPictureStyle.deserialize(jsonBigPictureStyle);

    notification.setBigPictureStyle(bigPictureStyle);

    return notification;
  }

  /// <summary>
  /// The name of the resource containing the icon shown in the notification bar.
  /// </summary>
  public void setSmallIcon(String smallIcon)
  { this.smallIcon = smallIcon; }

  /// <summary>
  /// The name of a resource containing the large icon. A notification with large
  /// icon can also have a small icon.
  /// </summary>
  public void
  setLargeIcon(String largeIcon)
  { this.largeIcon = largeIcon; }

  /// <summary>
  /// Sets whether to dismiss a notification automatically when the user taps it.
  /// </summary>
  public void setAutoCancel(boolean autoCancel)
  { this.autoCancel = autoCancel; }

  /// <summary>
  /// Specifies a notification style (e.g. big text).
  /// </summary>
  public void setNotificationStyle(@NonNull NotificationStyle notificationStyle)
  {
    // Keeps style and picture consistent. NONE becomes BIG_PICTURE_STYLE while a picture is set,
    // and BIG_PICTURE_STYLE becomes NONE without one. BIG_TEXT_STYLE always passes through
    // unchanged.
    if (bigPictureStyle != null)
    {
      if (notificationStyle == NotificationStyle.NONE)
        notificationStyle = NotificationStyle.BIG_PICTURE_STYLE;
    }
    else
    {
      if (notificationStyle == NotificationStyle.BIG_PICTURE_STYLE)
        notificationStyle = NotificationStyle.NONE;
    }

    this.notificationStyle = notificationStyle;
  }

  /// <summary>
  /// Sets the number shown with the notification. Defaults to -1.
  /// </summary>
  public void setNumber(int number)
  { this.number = number; }

  /// <summary>
  /// Sets whether the notification shows a stopwatch (chronometer).
  /// </summary>
  public void setUsesStopwatch(boolean usesStopwatch)
  { this.usesStopwatch = usesStopwatch; }

  /// <summary>
  /// An arbitrary data string that will be delivered to the app, when the notification is
  /// clicked by the user or launches it.
  /// </summary>
  public void setIntentData(String intentData)
  { this.intentData = intentData; }

  /// <summary>
  /// An optional group name. If used, then two notifications with the same group name
  /// will be grouped visually in the notification area in supported environments.
  /// </summary>
  public void setGroup(String group)
  { this.group = group; }

  /// <summary>
  /// If used together with Group, then this notification will function as a group summary
  /// displaying information about all notifications in the group. Each group may have only
  /// one summary.
  /// </summary>
  public void setGroupSummary(boolean groupSummary)
  { this.groupSummary = groupSummary; }

  /// <summary>
  /// An optional key that can be used to sort notifications differently than the
  /// order they were posted.
  /// </summary>
  public void setSortKey(String sortKey)
  { this.sortKey = sortKey; }

  /// <summary>
  /// Specifies which notifications teh group will alert on.
  /// </summary>
  public void setGroupAlertBehaviour(@NonNull GroupAlertBehavior groupAlertBehaviour)
  { this.groupAlertBehaviour = groupAlertBehaviour; }

  /// <summary>
  /// Sets whether to show the notification's timestamp in the notification area.
  /// The default is false.
  /// </summary>
  public void setShowTimestamp(boolean showTimestamp)
  { this.showTimestamp = showTimestamp; }

  /// <summary>
  /// A configuration for the notification displaying an image as the body.
  /// </summary>
  public void setBigPictureStyle(BigPictureStyle bigPictureStyle)
  {
    // Assign first so the check below sees the new value. Only NONE or BIG_PICTURE_STYLE are
    // rewritten, never BIG_TEXT_STYLE.
    this.bigPictureStyle = bigPictureStyle;

    if (bigPictureStyle != null)
    {
      if (notificationStyle == NotificationStyle.NONE)
        notificationStyle = NotificationStyle.BIG_PICTURE_STYLE;
    }
    else
    {
      if (notificationStyle == NotificationStyle.BIG_PICTURE_STYLE)
        notificationStyle = NotificationStyle.NONE;
    }
  }

  /// <summary>
  /// A positive interval value causes the notification to be repeated periodically.
  /// </summary>
  public void setRepeatInterval(long repeatInterval)
  { this.repeatInterval = repeatInterval; }

  /// <summary>
  /// Sets an individual accent color applied to titles, small image and buttons.
  /// </summary>
  public void setColor(int color)
  { this.color = color; }

  /// <summary>
  /// Sets a custom display time. Null removes the custom time and displays the regular notification time.
  /// </summary>
  public void setCustomTime(Date customTime)
  { this.customTime = customTime; }

  /// <summary>
  /// Specifies if the notification shall be displayed as usual when the app is in foreground.
  /// </summary>
  public void setShowInForeground(boolean showInForeground)
  { this.showInForeground = showInForeground; }



  /**
   * fireTime and customTime are written as epoch milliseconds and omitted when null, and
   * deserialize treats missing times as absent.
   */
  public JSONObject
  serialize()
  {
    JSONObject json = new JSONObject();

    NotificationHelper.put(json, "title",             title);
    NotificationHelper.put(json, "text",              text);
    NotificationHelper.put(json, "smallIcon",         smallIcon);
    NotificationHelper.put(json, "largeIcon",         largeIcon);
    if (fireTime != null)
      NotificationHelper.put(json, "fireTime",          fireTime.getTime());
    // Zero or negative intervals are omitted; deserialize reads a missing interval back as 0.
    if (repeatInterval > 0)
      NotificationHelper.put(json, "repeatInterval",    repeatInterval);
    NotificationHelper.put(json, "notificationStyle", NotificationHelper.toJsonValue(notificationStyle));
    NotificationHelper.put(json, "color",             color);
    // The default -1 is dropped and deserialize restores it as -1; 0 is kept.
    if (number >= 0)
      NotificationHelper.put(json, "number",            number);
    NotificationHelper.put(json, "autoCancel",        autoCancel);
    NotificationHelper.put(json, "usesStopwatch",     usesStopwatch);
    NotificationHelper.put(json, "group",             group);
    NotificationHelper.put(json, "groupSummary",      groupSummary);
    NotificationHelper.put(json, "groupAlertBehaviour", NotificationHelper.toJsonValue(groupAlertBehaviour));
    NotificationHelper.put(json, "sortKey",           sortKey);
    NotificationHelper.put(json, "intentData",        intentData);
    NotificationHelper.put(json, "showTimestamp",     showTimestamp);
    NotificationHelper.put(json, "showInForeground",  showInForeground);
    if (customTime != null)
      NotificationHelper.put(json, "customTime",        customTime.getTime());
    if (bigPictureStyle != null)
      NotificationHelper.put(json, "bigPictureStyle",   bigPictureStyle.serialize());

    return json;
  }
  
}
