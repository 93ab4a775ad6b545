package com.albevex.sdk.notification;

/**
 * Both callbacks receive the notification as a String.
 */
public interface NotificationListener {

  //  Called when a notification should be displayed to the user.
  public void onPresentNotification(String notification);

  // Called when a notification is received by the device.
  public void onReceiveNotification(String notification);
}
