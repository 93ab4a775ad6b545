/*
 * Names the kinds of app store, with OTHER covering any store not listed.
 */
package com.albevex.sdk;

public enum StoreType {
    APP_STORE,
    GOOGLE_PLAY,
    MICROSOFT_STORE,
    AMAZON_STORE,
    OTHER
}
