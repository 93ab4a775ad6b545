/*
 * Caches and stores one EventMap subtype as JSON text under a preference key. load reads and
 * parses the stored text at most once and keeps the result. save and clear change the cache and
 * the preferences together. Subclasses supply fromMap to turn the parsed map into their own type.
 * All methods lock the store, so callers of one instance always see the cache and the stored text
 * change in step.
 */
package com.albevex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Map;

import com.albevex.sdk.internal.SdkUtils;

/**
 * Keeps one EventMap as JSON text under key in the SDK preferences of tag, and a cached instance
 * that load returns, so callers change that instance and save it.
 */
public abstract class BaseStore<T extends EventMap> {
    public final Context context;
    public final EventSerializer serializer;
    public final String key;
    public final String tag;
    public final Class<T> type;

    private T cached;

    public BaseStore(Context context, EventSerializer serializer, String key, String tag, Class<T> type) {
        this.context = context;
        this.serializer = serializer;
        this.key = key;
        this.tag = tag;
        this.type = type;
    }

    public SharedPreferences getPreferences() {
        return SdkUtils.getSdkPreferences(context, tag);
    }

    public synchronized boolean hasSettings() {
        // True as soon as a value is cached, even while its write is still pending, because apply
        // commits in the background.
        return cached != null || getPreferences().contains(key);
    }

    /**
     * The cached instance, else the stored one; null when nothing is stored or it can't be read.
     */
    @Nullable
    public synchronized T load() {
        if (cached != null) {
            return cached;
        }
        String json = getPreferences().getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            // Only a successful parse fills the cache.
            cached = fromMap(serializer.fromJson(json));
        } catch (IOException e) {
            // An unreadable value is not cached, so every later load parses it again and returns
            // null until save or clear replaces it.
            return null;
        }
        return cached;
    }

    public synchronized void save(@NonNull T value) {
        cached = value;
        // apply writes asynchronously, but the cache already holds the new value, so load returns
        // it at once.
        getPreferences().edit().putString(key, serializer.toJson(value)).apply();
    }

    public synchronized void clear() {
        cached = null;
        getPreferences().edit().remove(key).apply();
    }

    /**
     * Builds the typed instance from the parsed map; only load calls it.
     */
    public abstract T fromMap(Map<String, Object> map);
}
