/*
 * Callback that receives the integer result code of a notification permission request.
 */
package com.albevex.sdk.notification;

public
interface NotificationPermissionRequestListener
{
  void
  onRequestNotificationPermissionsResult(int resultCode);

}
