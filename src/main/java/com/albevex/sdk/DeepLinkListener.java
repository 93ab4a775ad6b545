/*
 * Callback that receives a deep link string when one is set.
 */
package com.albevex.sdk;

public interface DeepLinkListener {
    void onSetDeepLink(String deepLink);
}
