/*
 * Callback that is handed a push token string through onSetPushToken.
 */
package com.albevex.sdk;

public interface PushTokenListener {
    void onSetPushToken(String token);
}
