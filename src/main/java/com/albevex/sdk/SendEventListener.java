/*
 * Callback told of each sent event, by name and value text.
 */
package com.albevex.sdk;

public interface SendEventListener {
    /**
     * eventValue is the JSON text of the event's value, or "" when it has none.
     */
    void onSendEvent(String eventName, String eventValue);
}
