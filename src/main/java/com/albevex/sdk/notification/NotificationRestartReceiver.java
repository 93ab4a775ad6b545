/*
 * Reschedules notifications after a device boot: onReceive logs each broadcast, but only for
 * ACTION_BOOT_COMPLETED does it run rescheduleNotifications as a background task, which obtains or
 * creates the NotificationManager with the current context and calls rescheduleExpired.
 */
package com.albevex.sdk.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationRestartReceiver
extends BroadcastReceiver
{
  public static final Logger logger = Logger.getLogger(NotificationRestartReceiver.class.getName());

  public static void
  rescheduleNotifications(Context context)
  {
    NotificationManager inst = NotificationManager.getInstance();
    if (inst == null)
      inst = new NotificationManager(context);
    else
      inst.setContext(context);

    inst.rescheduleExpired();
  }

  @Override
  public void onReceive(final Context context, Intent intent) {
    logger.log(Level.INFO, "Rescheduling notifications after restart");

    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      AsyncTask.execute(() ->rescheduleNotifications(context));
    }
  }

}
