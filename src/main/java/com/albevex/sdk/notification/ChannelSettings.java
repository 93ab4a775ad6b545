/*
 * Plain data holder that NotificationHelper fills field by field; it carries no behavior.
 */
package com.albevex.sdk.notification;

/**
 * The settings of an existing notification channel, as NotificationHelper.getChannels reads them
 * (from the system from API 26, from the stored channel prefs below it).
 */
public
class ChannelSettings
{
  public String id;
  public String name;
  public String description;
  public String group;
  /**
   * Raw importance int, as the system or the stored prefs give it.
   */
  public int importance;
  public int lockScreenVisibility;
  public boolean enableLights;
  public boolean enableVibration;
  public boolean canBypassDnd;
  public boolean canShowBadge;
  /**
   * Null when the channel has no pattern; it can also be empty.
   */
  public long[] vibrationPattern;
}
