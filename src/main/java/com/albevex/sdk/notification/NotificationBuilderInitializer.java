/*
 * Callback that is handed a Notification.Builder to customize.
 */
package com.albevex.sdk.notification;

import android.app.Notification;

public interface NotificationBuilderInitializer {
    public void onInitializeBuilder(Notification.Builder builder);
}
