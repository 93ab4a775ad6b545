package com.albevex.sdk.notification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/// <summary>
/// Contains data used to create Android Notification Channels.
/// </summary>
public
class NotificationChannelData
{
  @NonNull public String id;
  @NonNull public String name;
  @Nullable public String description;
  @NonNull public Importance importance;

  @Nullable public String group;
  public boolean canBypassDnd;
  public boolean canShowBadge;
  public boolean enableLights;
  public boolean enableVibration;
  @Nullable public long[]  vibrationPattern;
  @NonNull public LockScreenVisibility lockScreenVisibility;

  /// <summary>
  /// Creates a new NotificationChannelData object.
  /// </summary>
  public NotificationChannelData(
      @NonNull String id,
      @NonNull String name,
      @Nullable String description,
      @NonNull Importance importance)
  {
    this.id          = id;
    this.name        = name;
    this.description = description;
    this.importance  = importance;

    // assign defaults
    this.group                = null;
    // These boolean defaults match the fallbacks deserialize uses for missing keys, so an absent
    // key and a fresh object agree: badges and vibration on, lights and Do-Not-Disturb bypass off.
    this.canBypassDnd         = false;
    this.canShowBadge         = true;
    this.enableLights         = false;
    this.enableVibration      = true;
    this.vibrationPattern     = null;
    this.lockScreenVisibility = LockScreenVisibility.PUBLIC;
  }

  /**
   * Builds channel data from a ChannelSettings spec. Importance and lock-screen visibility arrive
   * as integers; unknown values become DEFAULT and PUBLIC.
   */
  static public NotificationChannelData fromSpec(@NonNull ChannelSettings spec)
  {
    NotificationChannelData channel =
        new NotificationChannelData
            (spec.id,
                spec.name,
                spec.description,
                Importance.fromValue(spec.importance));

    channel.enableLights         = spec.enableLights;
    channel.enableVibration      = spec.enableVibration;
    channel.canBypassDnd         = spec.canBypassDnd;
    channel.canShowBadge         = spec.canShowBadge;
    // The array reference is assigned, not cloned, so later writes to the spec's array show up
    // here, unlike setVibrationPattern, which clones.
    channel.vibrationPattern     = spec.vibrationPattern;
    channel.lockScreenVisibility = LockScreenVisibility.fromValue(spec.lockScreenVisibility);
    channel.group                = spec.group;

    return channel;
  }

  /**
   * Returns null when NotificationHelper.isEmpty reports the id or name empty, since both are
   * required. optString turns a missing description into "" rather than null.
   */
  static public NotificationChannelData
  deserialize(@NonNull JSONObject json)
  {
    String id = json.optString("id");
    if (NotificationHelper.isEmpty(id))
      return null;

    String name = json.optString("name");
    if (NotificationHelper.isEmpty(name))
      return null;

    String description = json.optString("description");
    Importance importance = NotificationHelper.parseImportance(json.optString("importance"));

    NotificationChannelData channel= new NotificationChannelData(id, name, description, importance);

    // A missing or empty group leaves the channel without a group, as the constructor default
    // does: Android refuses a group it does not know, and "" is none.
    String group = json.optString("group");
    channel.group = NotificationHelper.isEmpty(group) ? null : group;
    channel.canBypassDnd    = json.optBoolean("canBypassDnd", false);
    channel.canShowBadge    = json.optBoolean("canShowBadge", true);
    channel.enableLights    = json.optBoolean("enableLights", false);
    channel.enableVibration = json.optBoolean("enableVibration", true);

    // Entries that are not numbers become 0. An empty array gives an empty pattern; a missing key
    // leaves the pattern null.
    JSONArray jsonVibrationPattern = json.optJSONArray("vibrationPattern");
    if (jsonVibrationPattern != null)
    {
      int n = jsonVibrationPattern.length();
      long []vibrationPattern = new long[n];

      for (int i = 0; i < n; i++)
        vibrationPattern[i] = jsonVibrationPattern.optLong(i, 0);

      channel.vibrationPattern = vibrationPattern;
    }

    channel.lockScreenVisibility = NotificationHelper.parseLockScreenVisibility(json.optString("lockScreenVisibility"));

    return channel;
  }

  /// <summary>
  /// Sets the optional group name the channel belongs to.
  /// </summary>
  public void
  setGroup(String group)
  { this.group = group; }

  /// <summary>
  /// Sets whether notifications from the channel can bypass the "Do not distrub" setting.
  /// </summary>
  public void
  setCanBypassDnd(boolean canBypassDnd)
  { this.canBypassDnd = canBypassDnd; }

  /// <summary>
  /// Sets whether the channel's notifications should show dots on launcher icons and in the notification
  /// shade.
  /// </summary>
  public void
  setCanShowBadge(boolean canShowBadge)
  { this.canShowBadge = canShowBadge; }

  /// <summary>
  /// Sets whether light of the notification LED should be used if an LED is present.
  /// </summary>
  public void
  setEnableLights(boolean enableLights)
  { this.enableLights = enableLights; }

  /// <summary>
  /// Sets whether notifications should cause vibration
  /// </summary>
  public void
  setEnableVibration(boolean enableVibration)
  { this.enableVibration = enableVibration; }

  /// <summary>
  /// Sets an array of alternating vibration period and pause values in milliseconds.
  /// </summary>
  public void
  setVibrationPattern(long[] vibrationPattern)
  { this.vibrationPattern = vibrationPattern.clone(); }

  /// <summary>
  /// Controls, how notifications are handled on the lock screen.
  /// </summary>
  public void
  setLockScreenVisibility(@NonNull LockScreenVisibility lockScreenVisibility)
  { this.lockScreenVisibility = lockScreenVisibility; }

  /**
   * Enums are written through NotificationHelper.toJsonValue. vibrationPattern is left out when
   * null, so deserialize leaves it null on the way back.
   */
  public JSONObject
  serialize()
  {
    JSONObject json = new JSONObject();

    NotificationHelper.put(json, "id",                   id);
    NotificationHelper.put(json, "name",                 name);
    NotificationHelper.put(json, "description",          description);
    NotificationHelper.put(json, "importance",           NotificationHelper.toJsonValue(importance));
    NotificationHelper.put(json, "group",                group);
    NotificationHelper.put(json, "canBypassDnd",         canBypassDnd);
    NotificationHelper.put(json, "canShowBadge",         canShowBadge);
    NotificationHelper.put(json, "enableLights",         enableLights);
    NotificationHelper.put(json, "enableVibration",      enableVibration);

    if (vibrationPattern != null) {
      int len = vibrationPattern.length;

      JSONArray vp     = new JSONArray();
      for (int i = 0; i < len; i++)
        vp.put(vibrationPattern[i]);
      NotificationHelper.put(json, "vibrationPattern",     vp);
    }
    NotificationHelper.put(json, "lockScreenVisibility", NotificationHelper.toJsonValue(lockScreenVisibility));

    return  json;
  }
  
}
