/*
 * Wraps the org.json object parsed from a Unity call's argument string. parse() is the entry
 * point, and each getter delegates to an isNull or opt call that carries its own fallback.
 */
package com.albevex.sdk.unity;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON object string a Unity call passes, parsed once. No getter throws: a missing or
 * mistyped value gives the default.
 */
public final class UnityParams {
    public static final String TAG = "AlbevexSDK-Unity";

    @NonNull public final JSONObject json;

    public UnityParams(@NonNull JSONObject json) {
        this.json = json;
    }

    /**
     * Null, and errorMessage in the log, when the string is null or not a JSON object.
     */
    @Nullable
    public static UnityParams parse(@Nullable String jsonString, String errorMessage) {
        try {
            return new UnityParams(new JSONObject(jsonString));
        } catch (Exception e) {
            Log.e(TAG, errorMessage);
            return null;
        }
    }

    public boolean has(String key) {
        return json.has(key);
    }

    /**
     * Null for a missing key or a JSON null.
     */
    @Nullable
    public String getString(String key) {
        // isNull is true for a missing key as well as for JSON null, so one test covers both.
        // optString turns other values into text, so a number 7 comes back as "7".
        return json.isNull(key) ? null : json.optString(key);
    }

    public boolean getBoolean(String key) {
        // Gives false for a missing key; optBoolean also accepts the strings "true" and "false".
        return json.optBoolean(key);
    }

    /**
     * Null when the key is missing or not an array.
     */
    @Nullable
    public JSONArray getJSONArray(String key) {
        return json.optJSONArray(key);
    }

    @NonNull
    public JSONObject getJson() {
        // This is the same object the getters read, so changes made through it show up in them.
        return json;
    }
}
