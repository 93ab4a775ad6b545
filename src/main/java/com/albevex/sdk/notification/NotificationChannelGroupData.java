/*
 * Holds the id, name and optional description used to create an Android notification channel
 * group, and can be read from a JSON object.
 */
package com.albevex.sdk.notification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/// <summary>
/// Contains data used to create notification channel groups on Android.
/// </summary>
public
class NotificationChannelGroupData
{
  @NonNull  public String id;
  @NonNull  public String name;
  @Nullable public String description;

  /// <summary>
  /// Creates a new NotificationChannelGroupData object.
  /// </summary>
  public NotificationChannelGroupData(
      @NonNull String id,
      @NonNull String name,
      @Nullable String description)
  {
    this.id          = id;
    this.name        = name;
    this.description = description;
  }

  /**
   * Returns null when id or name is missing or empty; description comes from optString, so a
   * missing one becomes an empty string rather than null.
   */
  static public NotificationChannelGroupData
  deserialize(@NonNull JSONObject json)
  {
    String id = json.optString("id");
    if (NotificationHelper.isEmpty(id))
      return null;

    String name = json.optString("name");
    if (NotificationHelper.isEmpty(name))
      return null;

    String description = json.optString("description");

    return new NotificationChannelGroupData(id, name, description);
  }


}
