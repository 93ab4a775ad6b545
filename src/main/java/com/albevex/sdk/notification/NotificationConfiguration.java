/*
 * Holds the activity and startup options for notifications: switches for rescheduling, exact
 * scheduling and which notification events are sent, an optional activity name, and channel group
 * and channel lists that start as null rather than empty.
 */
package com.albevex.sdk.notification;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public
class NotificationConfiguration {

  public final Activity activity;


  public String openActivityName = null;

  public boolean rescheduleOnRestart = false;

  public boolean supportExactScheduling = true;
  public boolean sendNotificationLaunched = true;
  public boolean sendNotificationPresented = false;
  public boolean sendNotificationReceived = false;

  public ArrayList<NotificationChannelGroupData> channelGroups = null;
  public ArrayList<NotificationChannelData> channels      = null;

  public NotificationConfiguration(@NonNull Activity activity) {
      this.activity = activity;
  }
}
