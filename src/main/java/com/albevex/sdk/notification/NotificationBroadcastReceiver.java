/*
 * Forwards every received broadcast intent to NotificationManager.handleBroadcast, creating the
 * manager from the receiving context when getInstance returns null and otherwise updating its
 * context first.
 */
package com.albevex.sdk.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationBroadcastReceiver
extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent) {
    NotificationManager inst = NotificationManager.getInstance();
    if (inst == null) {

      inst = new NotificationManager(context);

    } else {
      inst.setContext(context);
    }

    inst.handleBroadcast(intent);
  }
}
