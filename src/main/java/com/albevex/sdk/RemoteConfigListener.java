/*
 * Callback for the outcome of a remote config fetch: the JSON received, plus a path string.
 */
package com.albevex.sdk;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface RemoteConfigListener {
    /**
     * Called on the main thread. config is null when the fetch failed.
     */
    void onRemoteConfig(@Nullable JSONObject config, @Nullable String path);
}
